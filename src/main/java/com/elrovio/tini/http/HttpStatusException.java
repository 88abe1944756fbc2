/*
 * A checked exception that pairs an HTTP status code, read with getCode, with an optional reason
 * message.
 */
package com.elrovio.tini.http;

/**
 * An exception carrying an HTTP status code.
 */
public class HttpStatusException extends Exception
{

  private int code;

  public HttpStatusException (int statusCode)
  {
    this (statusCode, null);
  }

  public HttpStatusException (int statusCode, String reason)
  {
    super (reason);
    code = statusCode;
  }

  public int getCode ()
  {
    return code;
  }

}
