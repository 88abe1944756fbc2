/*
 * Writes time-stamped messages to a server log and one line per request to a transfer log. Each
 * log may be a file, standard output ("-") or absent, as set by the server's properties in the
 * constructor. The two logs share one stream and one lock when they name the same canonical file
 * or both use standard output. Every write and rotation of a log happens under that log's lock,
 * and the stream fields are checked again inside it because rotation can set them to null.
 * rotateLogs truncates a file once it reaches maxSize, mailing it first when a mail-to address is
 * set, and close mails and empties the files at shutdown. With both log properties absent, nothing
 * is set up and only the request count is kept.
 */
package com.elrovio.tini.http;

import com.dalsemi.tininet.TININet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * This manages the logging of messages and transfers for the {@link
 * HttpServer} class.  The server log and the transfer log are each
 * written under their own lock, which is shared when both logs use
 * the same stream.
 */
final class ServerLogger
{

  /** The Date used for time stamps. */
  private Date logDate = new Date();

  /** The HTTPd this is associated with. */
  private HttpServer server;

  /** Use stacktraces. */
  private boolean stackTraces;

  /** The address to send email to. */
  private String mailTo;

  /** The log file size at which logs are mailed or truncated. */
  int maxSize;

  /** The lock to synchronize access to the server log. */
  private Object serverLock;

  /** The lock to synchronize access to the transfer log.  This could be
    * the same as &quot;serverLock&quot; if the transfer log is the same stream
    * as the server log.
    */
  private Object transferLock;


  // The following logging streams are null if unused, and in some cases may
  // be set to System.out.

  /** The server log file.  This is null if it's not used or if there were problems
    * opening it for writing.
    */
  private File serverLogFile;

  /** The server log stream. */
  PrintStream serverLog;

  /** The transfer log file.  This is null if it's not used or if there were problems
    * opening it for writing.
    */
  private File transferLogFile;

  /** The transfer log stream. */
  private PrintStream transferLog;


  ServerLogger (HttpServer server)
  {
    this.server = server;
    // Both properties are read first; if neither is set, the locks stay null, and the null streams
    // stop every method before a lock is needed.
    String logFileName = server.getProperty ("server.log.logFile");
    String transferLogFileName = server.getProperty ("server.log.transferLogFile");

    // No logging prevents a lot of initialization.
    // Check for logging
    if (logFileName != null || transferLogFileName != null)
    {
      String mailFrom;

      // Set the maxSize property
      int ms = server.readIntProperty (server.properties,
                                       "server.log.maxSize",
                                       10000);
      // A zero or negative maxSize is replaced by 10000 both here and in the server's properties,
      // so later readers of the property see the value in use.
      if (ms <= 0)  // If invalid value
      {
        server.properties.put ("server.log.maxSize",
                               Integer.toString (10000));
        System.err.println ("server.log.maxSize: Value must be > 0");
        ms = 10000;
      }
      maxSize = ms;

      // Check the use of stack traces in the server log
      stackTraces = HttpServer.readBooleanProperty (server.properties,
                                                    "server.log.stackTraceEnabled",
                                                    false);

      // Get the mail from property, used for the mail-to property
      mailFrom = server.getProperty ("server.log.mailFrom");

      // Check property for sending mail
      mailTo = server.getProperty ("server.log.mailTo");
      // The sender is carried as a query on the mailto address: a recipient "ops" with sender
      // "srv" gives "ops?from=srv". Without a mailTo, mailFrom has no effect.
      if (mailTo != null && mailFrom != null)
        mailTo += "?from=" + mailFrom;

      // Open log files for writing.
      serverLock = new Object ();
      // "-" selects standard output and leaves serverLogFile null, so rotateLogs and close never
      // size, mail or truncate standard output.
      if ("-".equals (logFileName))
        // Use standard output
        serverLog = System.out;
      else if (logFileName != null)
      {
        // The path is made canonical so that two spellings of the same file compare equal at the
        // transfer-log step; when openLog fails, the File is dropped as well, leaving the server
        // log off.
        try
        {
          // Canonicalize the file name: make the File object twice.
          serverLogFile = new File (new File (logFileName).getCanonicalPath ());
          // Create server log if it doesn't exist
          if ((serverLog = openLog (serverLogFile, true)) == null)
            serverLogFile = null;
        }
        catch (IOException e)
        {
          // An IOException from getCanonicalPath leaves both serverLog and serverLogFile null, so
          // the server log is off.
          System.err.println ("Error opening server log file '" +
                              logFileName + "': " + e);
        }
      }

      if ("-".equals (transferLogFileName))
        // Use standard output
        transferLog = System.out;
      else if (transferLogFileName != null)
      {
        try
        {
          // Canonicalize the file name
          transferLogFile = new File (new File (transferLogFileName).getCanonicalPath ());
          // File.equals compares the canonical paths built above; on a match the same File and
          // stream are reused, and rotateLogs and close test that identity to treat the two as one
          // log.
          if (transferLogFile.equals (serverLogFile))
          {
            // The transfer log and server log are the same file
            transferLogFile = serverLogFile;
            transferLog = serverLog;
          }
          else
          {
            // Open transfer log for appending
            if ((transferLog = openLog (transferLogFile, true)) == null)
              transferLogFile = null;
          }
        }
        catch (IOException e)
        {
          // serverLock already exists at this point, so logError can record the failure whenever
          // the server log did open.
          String s = "Error opening transfer log file '" + transferLogFileName + '\'';
          // If there's a server log, then write the error there,
          // otherwise write it to stderr.
          if (serverLog != null)
            logError (s, e);
          else
            System.err.println (s + ": " + e);
        }
      }

      // Synchronize transfer log writes to the server log writes if they're
      // the same stream.
      transferLock = (transferLog == serverLog) ? serverLock : new Object ();
    }
  }

  /** Writes the {@linkplain #logDate current time stamp} in brackets to
    * the given stream.
    */
  private void writeTimestamp (PrintStream stream)
  {
    String timeStamp;

    // logDate is one mutable Date shared by all writers, so setting it and turning it into text
    // happen together under this object's lock; the stream writes happen outside it, under the log
    // lock the caller holds.
    synchronized (this)
    {
      logDate.setTime (HttpServer.currentTimeMillis ());
      timeStamp = logDate.toString ();
    }
    stream.write ('[');
    stream.print (timeStamp);
    stream.write (']');
  }


  //-------------------------------------------------------------------------
  //  Log Writing Methods
  //-------------------------------------------------------------------------


  /** Logs a message to the {@linkplain #serverLog server log} with the
    * {@linkplain #logDate current time stamp}.  If {@link #serverLog} is
    * null then the message is not output.
    *
    * @param message  The message to log
    * @see #logError
    */
  void logMessage (String message)
  {
    // Don't write anything if the server log isn't enabled
    if (serverLog == null)
      return;

    // Output the time stamp and the message, unless a rotation that failed
    // to open the log again has just dropped it
    synchronized (serverLock)
    {
      // Checked again under the lock because rotateLogs, holding the same lock, sets serverLog to
      // null when it can't open the file again.
      if (serverLog == null)
        return;
      writeTimestamp (serverLog);
      serverLog.println (message);
      serverLog.flush ();
    }
  }

  /** Logs an error message with the exception to the
    * {@linkplain #serverLog server log} along with the
    * {@linkplain #logDate current time stamp}.
    *
    * @param message  The message to log
    * @param error  The exception to log
    */
  void logError (String message, Throwable error)
  {
    // Don't create a stack trace if the server log isn't enabled
    if (serverLog == null)
      return;

    // Output the message and the stack trace
    synchronized (serverLock)
    {
      // logMessage takes serverLock again; Java monitors are reentrant, so the nesting is allowed
      // and keeps the message and its trace together.
      logMessage (message);
      if (serverLog == null)
        return;
      // With stack traces off, only the exception's toString is written, on the line after the
      // message.
      if (stackTraces)
        error.printStackTrace (serverLog);
      else
      {
        serverLog.println (error.toString ());
        serverLog.flush ();
      }
    }
  }

  /** Logs a request and its associate response to the
    * {@linkplain #transferLog transfer log}.  The format is:
    * <pre>
    * host ident authUser date request status bytes referer user-agent
    * </pre>
    * For example:
    * <pre>
    * 192.168.1.5 - - [Mon Jul 24 13:24:23 1961] "GET /index.html HTTP/1.0" 200 29456 "-" "Internet Explorer 3.02; MacOS,SunOS"
    * </pre>
    * &quot;host&quot; is the address of the requesting client.
    * &quot;ident&quot; is always &quot;-&quot;.
    * &quot;authUser&quot; is &quot;-&quot; unless the user has been authenticated.
    * The date contains the date and time at which the request is logged.
    * &quot;request&quot; is the method, the request URI and, unless the
    * request is HTTP/0.9, the protocol.
    * &quot;status&quot; is the HTTP status code returned to the client.
    * &quot;bytes&quot; contains the number of bytes of the entity body, not including headers.
    * &quot;referer&quot; is the url the client claims to have been referred from.
    * &quot;user-agent&quot; is the browser software the client claims to be
    * using.  &quot;referer&quot; and &quot;user-agent&quot; are either a quoted
    * string or &quot;-&quot; if the header is missing.
    *
    * @param request  The request
    * @param response  The response
    */
  void logRequest (HttpRequest request, HttpResponse response)
  {
    // Increment the access counter; request threads count at once
    synchronized (server.requestCount)
    {
      // Every request is counted, even with the transfer log off; the array object itself is the
      // lock for the increment.
      server.requestCount[0]++;
    }

    // If the transfer log isn't set, don't continue
    if (transferLog == null)
      return;

    // Log the information
    StringBuffer sb = new StringBuffer ();
    String date;
    // The whole line is built before any log lock is taken, so only the final println and flush
    // run under transferLock.
    int code = response.statusCode;

    // Get host where request came from
    sb.append (request.getRemoteAddr ()).append (" - ");
    // Get authenticated user's name
    if (request.getRemoteUser () != null)
      sb.append (request.getRemoteUser ()).append (" [");
    else
      sb.append ("- [");
    // Create the date string
    synchronized (this)
    {
      // The date comes from the same shared Date as writeTimestamp and is guarded by the same
      // lock.
      logDate.setTime (HttpServer.currentTimeMillis ());
      date = logDate.toString ();
    }
    sb.append (date).append ("] \"");
    // The request line is the method, whole URI, and HTTP version
    sb.append (request.getMethod ()).append (' ').append (request.requestUri);
    // Append the HTTP version, unless it's a HTTP/0.9 request
    {
      String protocol = request.getProtocol ();
      // HTTP/0.9 requests carry no version, so the quoted request then holds only the method and
      // URI, such as "GET /".
      if (!"HTTP/0.9".equals (protocol))
        sb.append (' ').append (protocol);
    }
    // A negative contentLength means the size is unknown, and it is logged as '-'.
    sb.append ("\" ");
    // The HTTP status code is output next
    sb.append (code);
    // If known, output the number of bytes in the entity body
    if (response.contentLength >= 0)
      sb.append (' ').append (response.contentLength);
    else
      sb.append (" -");
    // Get the referer (sic) information
    {
      String referer = request.getHeader ("Referer");
      if (referer != null)
        sb.append (" \"").append (referer).append ('"');
      else
        sb.append (" -");
    }
    // And the user-agent information
    {
      String userAgent = request.getHeader ("User-Agent");
      if (userAgent != null)
        sb.append (" \"").append (userAgent).append ('"');
      else
        sb.append (" -");
    }

    // Print the final information to the transfer log
    synchronized (transferLock)
      // We synchronize on a different object in case the transfer and server logs are different
    {
      // Checked again because rotateLogs may have set transferLog to null while this line was
      // being built.
      if (transferLog != null)
      {
        transferLog.println (sb.toString ());
        transferLog.flush ();
      }
    }
  }


  //-------------------------------------------------------------------------
  //  Log Management Methods
  //-------------------------------------------------------------------------


  /** Opens a log file.  If there are problems opening the file then
    * a message is printed to <tt>stderr</tt> and null is returned.
    */
  private static PrintStream openLog (File file, boolean append)
  {
    if (file == null)
      return null;

    try
    {
      // append false truncates the file to empty, which is how rotation and the shutdown reopen
      // start a new log; FileNotFoundException is an IOException, so a missing directory also ends
      // in null.
      return new PrintStream (new FileOutputStream (file.getPath (), append));
    }
    catch (IOException e)
    {
      System.err.println ("Error opening log file '" + file.getPath () + "': " + e);
    }

    return null;
  }

  /** Rotates the logs if they're too big.  If there is an IOException
    * while mailing the logs to the mailing address then the mail error message
    * is written to the log and the log is truncated. If there is another
    * IOException while opening the log again then an error
    * message is printed to <tt>stderr</tt>, the effected log will no longer
    * receive log messages, and the {@linkplain #serverLogFile server} and/or
    * {@linkplain #transferLogFile transfer} log variables are set to null.
    *
    * @param updateLogTime  If true then the &quot;logDate&quot; field is
    *    replaced with a new Date.
    */
  void rotateLogs (boolean updateLogTime)
  {
    // If the server log is associated with a file
    if (serverLogFile != null)
    {
      synchronized (serverLock)
      {
        // The size is checked under the lock, so no message can be written between the check and
        // the close; a log below maxSize is left alone.
        if (serverLogFile.length () >= maxSize)
        {
          // Close
          serverLog.flush ();
          if (serverLog != System.out)
            serverLog.close ();

          // Open for writing, truncating the file
          try
          {
            // The log is mailed first and then reopened with truncation, so the sent content is
            // removed; the note about it becomes the first line of the new file through a
            // reentrant logMessage.
            if (mailTo != null)
              mailLog (serverLogFile);
            serverLog = openLog (serverLogFile, false);
            if (serverLog != null)
            {
              if (mailTo != null)
                logMessage ("Server log mailed to " + mailTo);
              else
                logMessage ("Server log truncated");
            }
            else
              // There were problems opening the server log again
              serverLogFile = null;
          }
          catch (IOException e)
          {
            // Even when mailing fails, the file is reopened truncated, so its contents are dropped
            // and only the error goes into the new log.
            serverLog = openLog (serverLogFile, false);
            if (serverLog != null)
              logError ("Error mailing server log", e);
            else
            {
              // There were problems opening the server log again
              System.err.println ("Error mailing server log and opening a new file (" +
                                  serverLogFile.getPath () + "): " + e);
              // Clearing serverLogFile stops later rotation and shutdown mailing of this log;
              // serverLog is already null, so logMessage and logError write nothing.
              serverLogFile = null;
            }
          }
          // A transfer log in the same file goes on in the new stream
          if (transferLogFile != null && transferLogFile == serverLogFile)
            transferLog = serverLog;
        }
      }
    }

    // If the transfer log isn't associated with a file or it's the same file as
    // the server log, don't do any more work
    if (transferLogFile != null && transferLogFile != serverLogFile)
    {
      // Notes about the transfer log go to the server log, so logMessage takes serverLock while
      // transferLock is held; close takes the two locks in the same order, transfer first.
      synchronized (transferLock)
      {
        if (transferLogFile.length () >= maxSize)
        {
          // Close
          transferLog.flush ();
          if (transferLog != System.out)
            transferLog.close ();

          // Write the file out to the mail address then open it for writing,
          // or just open it for writing, truncating the file
          try
          {
            if (mailTo != null)
            {
              mailLog (transferLogFile);
              // The mailed note is written before the file is reopened; if the reopen then fails,
              // openLog's stderr message is the only report, and transferLogFile is cleared so
              // this log isn't rotated again.
              logMessage ("Transfer log mailed to " + mailTo);
            }
            else
              logMessage ("Transfer log truncated");
            transferLog = openLog (transferLogFile, false);
            if (transferLog == null)
              // There were problems opening the transfer log again
              transferLogFile = null;
          }
          catch (IOException e)
          {
            // Log error
            transferLog = openLog (transferLogFile, false);
            if (transferLog != null)
              logError ("Error mailing transfer log", e);
            else
            {
              // There were problems opening the transfer log again
              // Since we couldn't log the error, just write it here
              System.err.println ("Error mailing transfer log and opening a new file (" +
                                  transferLogFile.getPath () + "): " + e);
              transferLogFile = null;
            }
          }
        }
      }
    }

    // Update the time
    if (updateLogTime)
      synchronized (this)
      {
        // The shared Date is replaced under the same lock that every reader of logDate takes.
        logDate = new Date ();
      }
  }

  /** Mails a log file to {@link #mailTo}.  If no mailhost is set then
    * a warning is logged and nothing is sent.
    *
    * @param logFile  The log file to mail
    * @exception IOException  If there is a problem sending the mail
    */
  private void mailLog (File logFile) throws IOException
  {
    // Verify that the mailhost for the system is set
    boolean mailhostSet = true;

    // The mail.host system property wins; TININet.getMailhost is asked only when that property is
    // missing or empty.
    String mailhost = System.getProperty ("mail.host");
    if (mailhost == null || mailhost.length () == 0)
    {
      mailhost = TININet.getMailhost ();
      if (mailhost == null || mailhost.length () == 0)
        mailhostSet = false;
    }

    // If the mailhost isn't set then reject this mail.
    if (!mailhostSet)
    {
      // Without a mailhost, nothing is sent and no exception is thrown; the warning goes to the
      // server log.
      logMessage ("Warning: Mailhost not set.");
      return;
    }

    // Create the appropriate mail message
    InputStream fileInput = new FileInputStream (logFile);
    OutputStream mailOutput = null;
    try
    {
      // Connecting may fail too: the file is closed below then
      URLConnection mailConnection = new URL ("mailto", null, mailTo).openConnection ();
      // The log is sent by writing to a mailto URL connection: setDoOutput must come before
      // connect, and the output stream carries the mail headers and then the body.
      mailConnection.setDoOutput (true);
      mailConnection.connect ();
      mailOutput = mailConnection.getOutputStream ();

      // Write the appropriate headers
      HttpStrings.writeString (mailOutput, HttpStrings.STR_DATE_COLON_SPACE); // Date header
      {
        // Create the date display
        String dateString;
        synchronized (this)
        {
          logDate.setTime (HttpServer.currentTimeMillis ());
          dateString = HttpStrings.formatMailDate (logDate);
        }
        HttpStrings.print (mailOutput, dateString);
        // Each header ends with CRLF; only the first two bytes of CRLF and COLON_SPACE are
        // written.
        mailOutput.write (HttpStrings.CRLF, 0, 2);
      }

      HttpStrings.writeString (mailOutput, HttpStrings.STR_SUBJECT_COLON_SPACE); // Subject header
      HttpStrings.print (mailOutput, server.getServerInfo ());
      mailOutput.write (HttpStrings.COLON_SPACE, 0, 2);
      // The subject is the server info, a separator and the log file's path, so a recipient can
      // tell which log was sent.
      HttpStrings.print (mailOutput, logFile.getPath ());
      mailOutput.write (HttpStrings.CRLF, 0, 2);
      // End the headers with a blank line
      mailOutput.write (HttpStrings.CRLF, 0, 2);

      // Copy the log file to the mail output.
      {
        // The buffer is no bigger than the file, up to the server's buffer size.
        int count;
        // The buffer is the smaller of server.bufferSize and the file length, for example 300
        // bytes for a 300-byte file with a 1024-byte server buffer; callers mail only files whose
        // length is at least the positive maxSize or is above zero.
        byte[] buffer = new byte[(int) Math.min (server.bufferSize, logFile.length ())];

        // Copies until read returns -1 at the end of the file.
        while ((count = fileInput.read (buffer, 0, buffer.length)) >= 0)
          mailOutput.write (buffer, 0, count);
      }
    }
    finally
    {
      // Clean up
      try
      {
        // A failure closing the input is ignored, while one closing the mail output propagates as
        // the IOException that callers treat as a mailing error.
        fileInput.close ();
      }
      catch (IOException e)
      {
        // ignore
      }
      if (mailOutput != null)
        mailOutput.close ();
    }
  }

  /** Mails the logs and closes them at shutdown.  This does nothing
    * unless a mail-to address is set.  Errors are written to the server
    * log where possible, otherwise to <tt>stderr</tt>.
    */
  void close ()
  {
    // Mail logs only if we're going to send mail
    if (mailTo == null)
      return;

    // Handle the transfer log first, unless it uses the server log's file,
    // so that its messages can still go to the server log.
    if (transferLogFile != null && transferLogFile != serverLogFile)
    {
      // The transfer log is closed and not reopened, and its file is emptied only if mailing
      // succeeded; on failure its contents stay on disk.
      synchronized (transferLock)
      {
        transferLog.flush ();
        if (transferLog != System.out)
          transferLog.close ();

        // An empty file isn't mailed.
        if (transferLogFile.length () > 0)
        {
          try
          {
            mailLog (transferLogFile);
            logMessage ("Log shutdown: Transfer log mailed to " + mailTo);
            // Opening the file without append and closing it at once empties it.
            try
            {
              // Zero file
              new FileOutputStream (transferLogFile).close ();
            }
            catch (IOException e)
            {
              logMessage ("Log shutdown: Error truncating transfer log");
            }
          }
          catch (IOException e)
          {
            logError ("Log shutdown: Error mailing transfer log", e);
          }
        }
      }
    }

    // Close the server log
    if (serverLogFile != null)
    {
      synchronized (serverLock)
      {
        // The server log is flushed first, so the file length includes everything written.
        serverLog.flush ();
        if (serverLogFile.length () > 0)
        {
          try
          {
            // After mailing, the file is reopened truncated only to record the shutdown note, and
            // that stream is closed below; when the reopen fails, the note goes to stderr instead.
            mailLog (serverLogFile);

            if (serverLog != System.out)
              serverLog.close ();
            // Open the server log again and write it to the log
            serverLog = openLog (serverLogFile, false);
            if (serverLog != null)
              logMessage ("Log shutdown: Server log mailed to " + mailTo);
            else
              System.err.println ("Log shutdown: Server log mailed to " + mailTo);
            // Note that we don't write errors to the transfer log
          }
          catch (IOException e)
          {
            logError ("Log shutdown: Error mailing server log", e);
            // checkError flushes the stream and reports whether any write to it has failed, in
            // which case the error is repeated on stderr.
            if (serverLog.checkError ())
              System.err.println ("Log shutdown: Error mailing server log" + e);
          }
        }
        // Reached whether or not mailing ran; serverLog is null only if the truncating reopen
        // failed.
        if (serverLog != null)
        {
          serverLog.flush ();
          if (serverLog != System.out)
            serverLog.close ();
        }
      }
    }
  }

}  // End of ServerLogger class
