/*
 * Renders an HTML error page for a status code and optional detail text straight to an output
 * stream. The page is assembled from fixed byte fragments plus the server info captured at
 * construction. setStatus and setDetail change what the next writeTo or contentLength produces,
 * and contentLength gets its count by rendering the page into memory.
 */
package com.elrovio.tini.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;

/**
 * This class writes standard error pages to an OutputStream.  The pages are
 * written in an HTML format, and a length figure for the HTML message is
 * available as well.
 */
final class ErrorPage
{
  /** The status code. */
  private int status;

  /** The detailed information. */
  private String detail;


  /** The server info for administrative contact. */
  private final byte[] serverInfo;

  /** The HTML start, which includes the head of the file */
  private final static byte[] htmlStart = HttpStrings.getBytes (
      "<html><head><title>Error - ");

  /** The style information used right before the &lt;h1&gt; tag. */
  private final static byte[] styleBlock = HttpStrings.getBytes (
      "</title><style type=\"text/css\">body{font-family: Verdana,sans-serif}</style></head><body><h1>");

  /** The large body text information. */
  private final static byte[] bodyOpen = HttpStrings.getBytes ("</h1><p>");

  /** The String to place if there is no detailed information. */
  private final static byte[] noDetail = HttpStrings.getBytes ("No extra information.");

  /** The bit separating the body and the address. */
  private final static byte[] addressOpen = HttpStrings.getBytes ("</p><hr /><address>");

  /** The remaining data for the HTML file. */
  private final static byte[] htmlEnd = HttpStrings.getBytes ("</address></body></html>");


  ErrorPage (ServletContext ctx)
  {
    // Get the server information for the administrative contact
    serverInfo = HttpStrings.getBytes (ctx.getServerInfo ());
  }


  /**
   * Writes the HTML for the error page.
   *
   * @param output  Where to output the HTML
   * @exception IOException  If there is a problem during the write
   */
  public void writeTo (OutputStream output) throws IOException
  {
    // Write the HTML data
    output.write (htmlStart);
    // The status number appears twice, in the title and in the heading, and the heading adds the
    // reason phrase HttpStrings gives for it; before setStatus is called the status is 0.
    HttpStrings.writeInt (output, status);
    output.write (styleBlock);
    HttpStrings.writeInt (output, status);
    output.write (' ');
    HttpStrings.writeReasonPhrase (output, status);
    // After the body opens, the detail is written through HttpStrings.print, or the fixed
    // no-detail text is used when the detail is null.
    output.write (bodyOpen);

    // Output the detail information
    if (detail != null)
      HttpStrings.print (output, detail);
    else
      output.write (noDetail);

    output.write (addressOpen);
    // The server info read in the constructor goes inside the address element, just before the
    // page is closed.
    output.write (serverInfo);
    output.write (htmlEnd);
  }

  /**
   * Returns the number of bytes that writeTo writes for the current
   * status and detail.
   */
  public int contentLength ()
  {
    // Counts by rendering the whole page into memory, so it costs a full render and matches a
    // later writeTo only if the status and detail aren't changed in between.
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    try
    {
      // ByteArrayOutputStream itself doesn't fail on write, so the catch is left empty and the
      // size written so far is returned.
      writeTo (out);
    }
    catch (IOException e)
    {
    }
    return out.size ();
  }

  /**
   * Sets and resets the status code for rendering the ErrorPage.
   *
   * @param status  The new status integer
   */
  public void setStatus (int status)
  {
    // No range check is made, so any int is printed as the status.
    this.status = status;
  }

  /**
   * Sets and resets the detail value for rendering the ErrorPage.
   *
   * @param detail  The new detail String, or null if no detailed
   *    information is provided
   */
  public void setDetail (String detail)
  {
    this.detail = detail;
  }

}  // End of ErrorPage class
