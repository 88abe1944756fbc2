/*
 * Holds one servlet session: an id, creation and last-access times, an inactivity limit and a
 * name-to-object attribute table. Values that implement HttpSessionBindingListener are told when
 * they are bound and unbound. Once invalidate sets the volatile invalid flag, the attribute and
 * creation-time methods throw IllegalStateException, while getId, getLastAccessedTime and the
 * inactivity interval stay readable. touch is the only method that moves the access time forward
 * and clears the new-session flag, and the deprecated methods forward to their replacements.
 */
package com.elrovio.tini.http;

import com.elrovio.util.NVPairs;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * Implementation of HttpSession.
 */
public class SimpleSession implements HttpSession
{

  /** The attributes of the HttpSession object. */
  private NVPairs attributes;

  /** The session ID. */
  private String sessionId;

  /** The time the session was created. */
  private long creationTime;

  /** The time the session was last accessed. */
  private long lastAccessTime;

  /** The maximum inactive interval between requests for the session. */
  private int maxInactiveInterval;

  /** True if the session has been invalidated. */
  volatile boolean invalid;

  /** If this is a new session. */
  // Non-Final because it changes
  private boolean fresh;


  /**
   * Creates a new HttpSession.  Only one constructor is given.
   *
   * @param maxInactiveInterval  Time between requests before this
   *    session is considered invalid in seconds
   */
  SimpleSession (int maxInactiveInterval)
  {
    attributes = new NVPairs (2);
    // The id comes from HttpStrings.createLongId and never changes for the life of the session.
    sessionId = HttpStrings.createLongId ();
    // Times are HttpServer.currentTimeMillis milliseconds while maxInactiveInterval is in seconds,
    // so comparing them needs a factor of 1000, for example 1800 seconds against 1,800,000 ms of
    // idle time.
    creationTime = HttpServer.currentTimeMillis ();
    lastAccessTime = creationTime;
    this.maxInactiveInterval = maxInactiveInterval;
    // fresh stays true until the first touch.
    fresh = true;
  }


  //-------------------------------------------------------------------------
  //  Implementation of HttpSession
  //-------------------------------------------------------------------------


  /**
   * Returns the time when this session was created,
   * measured in milliseconds since midnight January 1, 1970 GMT.
   *
   * @return This session's creation time
   * @exception IllegalStateException  If this method is called on an
   *    invalidated session
   */
  public long getCreationTime ()
  {
    // invalid is volatile, so an invalidation made in another thread is seen here without locking.
    if (invalid)
      throw new IllegalStateException ();
    return creationTime;
  }

  /**
   * Returns true if the session has not been accessed since it was
   * created.
   *
   * @exception IllegalStateException  If this method is called on an
   *    invalidated session
   */
  public boolean isNew ()
  {
    if (invalid)
      throw new IllegalStateException ();
    return fresh;
  }

  /**
   * Returns the identifier assigned to this session.
   */
  public String getId ()
  {
    return sessionId;
  }

  /**
   * Returns the time when this session was last accessed,
   * measured in milliseconds since midnight January 1, 1970 GMT.
   *
   * @return This session's last access time
   */
  public long getLastAccessedTime ()
  {
    // Not checked against invalid, so this still answers after invalidation.
    return lastAccessTime;
  }

  /**
   * Updates the access time and marks the session as no longer new,
   * unless the session has been invalidated.
   */
  void touch ()
  {
    // After invalidation touch does nothing, so the last access time keeps its final value.
    if (!invalid)
    {
      lastAccessTime = HttpServer.currentTimeMillis ();
      fresh = false;
    }
  }

  /**
   * Returns the maximum time interval, in seconds, that the
   * client must specify between requests before the servlet
   * container will invalidate this session.
   */
  public int getMaxInactiveInterval ()
  {
    return maxInactiveInterval;
  }

  /**
   * Specifies the time, in seconds, between client requests
   * before the servlet container will invalidate this session.
   */
  public void setMaxInactiveInterval (int interval)
  {
    // No range check is made; the value is stored as given.
    maxInactiveInterval = interval;
  }

  public Object getAttribute (String name)
  {
    if (invalid)
      throw new IllegalStateException ();
    return attributes.getValue (name);
  }

  public Enumeration getAttributeNames ()
  {
    if (invalid)
      throw new IllegalStateException ();
    return attributes.names ();
  }

  public void setAttribute (String name, Object value)
  {
    if (invalid)
      throw new IllegalStateException ();

    // The old value is fetched first so its listener can be told; a listener value set again under
    // the same name gets valueUnbound and then valueBound.
    Object oldValue = attributes.getValue (name);

    // Tell binding listeners that the binding has been removed.
    if (oldValue instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) oldValue).valueUnbound (new HttpSessionBindingEvent (this, name));

    // Set the attribute.
    attributes.setValue (name, value);

    // Tell binding listeners that the binding has been set.
    if (value instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) value).valueBound (new HttpSessionBindingEvent (this, name));
  }

  public void removeAttribute (String name)
  {
    if (invalid)
      throw new IllegalStateException ();

    // removeValue hands back the value it removed, so only a binding listener that was actually
    // present is notified.
    Object oldValue = attributes.removeValue (name);

    // Tell binding listeners that the binding has been removed.
    if (oldValue instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) oldValue).valueUnbound (new HttpSessionBindingEvent (this, name));
  }

  public void invalidate ()
  {
    if (invalid)
      throw new IllegalStateException ();

    // The flag is set before any listener runs, so a listener that calls back into getAttribute or
    // setAttribute gets IllegalStateException, and a second invalidate throws.
    invalid = true;

    int i = attributes.size ();
    Object value;

    // Tell every bound listener that it has been unbound; the attributes
    // themselves are left in place.
    while (--i >= 0)
    {
      // Walks from the last index to the first, notifying each listener value once and naming it
      // by its position.
      value = attributes.getValue (i);
      if (value instanceof HttpSessionBindingListener)
        ((HttpSessionBindingListener) value).valueUnbound (new HttpSessionBindingEvent (this, attributes.getName (i)));
    }
  }


  //-------------------------------------------------------------------------
  //  Implementation of HttpSession - Deprecated
  //-------------------------------------------------------------------------


  /**
   * Calls getAttribute().
   *
   * @deprecated  Replaced by {@link #getAttribute}
   */
  public Object getValue (String name)
  {
    return getAttribute (name);
  }

  /**
   * Gets the array of names of objects bound to this session.
   *
   * @return A String array of attribute names
   * @exception IllegalStateException  If this method is called on an
   *    invalidated session
   * @deprecated  Replaced by {@link #getAttributeNames}
   */
  public String[] getValueNames ()
  {
    if (invalid)
      throw new IllegalStateException ();
    // The names come from NVPairs.getNames, in the table's own order.
    return attributes.getNames ();
  }

  /**
   * Calls setAttribute().
   *
   * @deprecated  Replaced by {@link #setAttribute}
   */
  public void putValue (String name, Object value)
  {
    setAttribute (name, value);
  }

  /**
   * Calls removeAttribute().
   *
   * @deprecated  Replaced by {@link #removeAttribute}
   */
  public void removeValue (String name)
  {
    removeAttribute (name);
  }

  /**
   * Returns an empty HttpSessionContext.
   *
   * @deprecated  There is no replacement.
   */
  public HttpSessionContext getSessionContext ()
  {
    // A new EmptySessionContext is returned on each call, with no check of the invalid flag.
    return new EmptySessionContext ();
  }

}  // End of SimpleSession class
