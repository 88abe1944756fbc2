/*
 * Serves a page where the user types template HTML into a textarea, parses it into a Template, and
 * renders it with variable values taken from request parameters of the same names. The parse, set
 * and output steps are timed with TINIOS.uptimeMillis and reported in seconds. The parsed template
 * is kept in an instance field between requests, so a "Reuse Template" submission can render again
 * without re-parsing. SingleThreadModel keeps the container from running two requests on one
 * instance at once, which matters because that field is shared.
 */
package com.elrovio.servlet.example;

import com.dalsemi.system.TINIOS;
import com.elrovio.servlet.Template;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>TemplateDemoServlet</code> demonstrates the use of the {@link
 * Template} class.
 */
public class TemplateDemoServlet extends HttpServlet implements SingleThreadModel {

  /**
   * The default value for the template HTML.
   */
  private static final String DEFAULT_HTML =
    "<h1>Profile of #name#</h1>\n" +
    "\n" +
    "<p>\n" +
    "I am a #age#-year-old #gender# with #hairColour# hair.\n" +
    "</p>\n";

  /**
   * The default value for the template variables.
   */
  private static final String DEFAULT_VARS =
    "<input type=\"hidden\" name=\"name\" value=\"Wilma\" />" +
    "<input type=\"hidden\" name=\"age\" value=\"34\" />" +
    "<input type=\"hidden\" name=\"gender\" value=\"female\" />" +
    "<input type=\"hidden\" name=\"hairColour\" value=\"auburn\" />";

  /**
   * The template that gets itself set up when the user submits the
   * HTML.
   */
  private Template template;

  /**
   * Default constructor.
   */
  public TemplateDemoServlet() {
    // GET and POST are handled identically, so the first visit (a plain GET) shows the default
    // form.
    super();
  }

  /**
   * Invokes <code>doPost</code>.
   *
   * @param req  the request
   * @param resp the response
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    doPost( req, resp );
  }

  /**
   * Handles the client submission.
   *
   * @param req  the request
   * @param res the response
   * @exception ServletException
   * @exception IOException
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // Whether the form was submitted
    boolean submitted = req.getParameter( "submission" ) != null;

    // Start producing the response
    res.setContentType( "text/html" );
    ServletOutputStream out = res.getOutputStream( );

    out.print( "<html><head><title>Template Demo</title>" +
      "<style type=\"text/css\">" +
      "body { font-family: Verdana, sans-serif }" +
      "div.sampleHTML { background-color: #f0f0f0; " +
      "border: solid black 1px; padding: 4px }" +
      "</style></head>" +
      "<body bgcolor=\"black\">" +
      "<table align=\"center\" border=\"0\" width=\"70%\" " +
      "cellspacing=\"4\" cellpadding=\"4\">" +
      "<tr><th bgcolor=\"yellow\">Template Demo</th></tr>" );

    String html = req.getParameter( "html" );
    // Accumulated in milliseconds across parsing, setting variables and output. It stays 0 for a
    // reused template until the set and output steps add to it.
    long processingTime = 0;

    // First, parse the given html
    if ((html != null) &&
        ((template == null) ||
         (req.getParameter( "reuseTemplate" ) == null))) {
      long startTime = TINIOS.uptimeMillis( );
      template = Template.parse( html );
      processingTime = TINIOS.uptimeMillis( ) - startTime;
    }

    if ((template != null) && submitted) {
      long startTime = TINIOS.uptimeMillis( );

      // Gather the variable values
      Enumeration names = template.names( );
      while (names.hasMoreElements( )) {
        String name = (String) names.nextElement( );
        // Every variable the template names is set, and a variable with no matching parameter is
        // passed null.
        template.set( name, req.getParameter( name ) );
      }

      processingTime += TINIOS.uptimeMillis( ) - startTime;

      // Produce the output
      out.print( "<tr><td bgcolor=\"white\">" +
        "<div class=\"sampleHTML\">" );

      startTime = TINIOS.uptimeMillis( );
      // The template writes into this same response, so it must run after the opening div is
      // printed and before the closing one.
      template.output( req, res );
      processingTime += TINIOS.uptimeMillis( ) - startTime;

      out.print( "</div>" );

      out.print( "<p>Template processing time: " );
      // Converts milliseconds to seconds, for example 250 ms prints "0.25".
      out.print( processingTime / 1000.0 );
      out.print( "s</p>" );

      out.print( "</td></tr>" );
    }

    // Print the form for the next round
    out.print( "<tr><td bgcolor=\"white\">" +
      "<form action=\"" );
    out.print( escapeHtml( req.getRequestURI( ) ) );
    out.print( "\" method=\"post\">" +
      "<p>Create an HTML template in the text box below.</p>" +
      "<table class=\"centered\" border=\"0\" cellpadding=\"0\" " +
      "cellspacing=\"0\">" +
      "<tr><td>" +
      "<code>&lt;body&gt;<br />" +
      "<textarea name=\"html\" rows=\"15\" cols=\"50\">" );
    if (html != null) {
      // Escaping keeps user text such as "</textarea>" from ending the textarea early.
      out.print( escapeHtml( html ) );
    } else {
      out.print( DEFAULT_HTML );
    }
    out.print( "</textarea><br />&lt;/body&gt;</code>" );

    if (html == null) {
      // Only on the first visit: these hidden inputs supply values for the default template's
      // variables, so the first submission renders a filled profile.
      out.print( DEFAULT_VARS );
    }

    out.print( "</td></tr></table>" );

    // Print out the form elements
    if ((template != null) && submitted) {
      Enumeration names = template.names( );
      // Checked before the do-while so the caption table is printed only when the template has at
      // least one variable. The loop then consumes the first element without re-checking.
      if (names.hasMoreElements( )) {
        out.print( "<table align=\"center\" border=\"0\">" +
          "<caption>Template variables</caption>" );

        do {
          String name = (String) names.nextElement( );
          String value = req.getParameter( name );

          out.print( "<tr><th align=\"right\">" );
          out.print( escapeHtml( name ) );
          out.print( "</th><td><input type=\"text\" size=\"20\" " +
            "name=\"" );
          out.print( escapeHtml( name ) );
          // Each field is pre-filled with the submitted value, so the values carry over to the
          // next round.
          if (value != null) {
            out.print( "\" value=\"" );
            out.print( escapeHtml( value ) );
          }
          out.print( "\" /></td></tr>" );
        } while (names.hasMoreElements( ));

        out.print( "</table>" );
      }
    }

    // Print out the submission stuff
    out.print( "<input type=\"hidden\" name=\"submission\" value=\"true\" />" );
    out.print( "<input type=\"submit\" name=\"submit\" />" );
    if (submitted) {
      // Offered only after a submission, when a parsed template exists to reuse.
      out.print( "<input type=\"submit\" name=\"reuseTemplate\" " +
        "value=\"Reuse Template\" />" );
    }
    out.print( "</form>" );

    out.print( "</td></tr></table></body></html>" );
  }

  /*
   * Converts text so that it displays literally inside HTML content
   * or attribute values.
   */
  private static String escapeHtml( String s ) {
    StringBuffer buf = new StringBuffer( s.length( ) );
    for (int i = 0; i < s.length( ); i++) {
      char c = s.charAt( i );
      switch (c) {
        case '&':  buf.append( "&amp;" );  break;
        case '<':  buf.append( "&lt;" );   break;
        case '>':  buf.append( "&gt;" );   break;
        case '\"': buf.append( "&quot;" ); break;
        case '\'': buf.append( "&#39;" );  break;
        default:   buf.append( c );
      }
    }
    return buf.toString( );
  }

}
