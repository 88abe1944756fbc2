/*
 * Answers deprecated session-context queries with nothing: it lists no session ids and finds no
 * session for any id, and it holds no state, so every instance behaves the same.
 */
package com.elrovio.tini.http;

import com.elrovio.util.EmptyEnumeration;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Session context that always returns no sessions.
 */
final class EmptySessionContext implements HttpSessionContext
{

  /* Don't allow instantiation except by this package. */
  EmptySessionContext ()
  {
    // Do nothing.
  }


  //-------------------------------------------------------------------------
  //  Implementation of HttpSessionContext
  //-------------------------------------------------------------------------


  /**
   * Returns no session IDs, so this will always return the empty
   * Enumeration.
   */
  public Enumeration getIds ()
  {
    // Returns the shared EmptyEnumeration.EMPTY rather than building a new enumeration on each
    // call.
    return EmptyEnumeration.EMPTY;
  }

  /**
   * Returns no session even though this doesn't check the ID, so
   * this will always return null.
   */
  public HttpSession getSession (String sessionId)
  {
    // The id is ignored; null means there is no such session.
    return null;
  }

}  // End of EmptySessionContext class
