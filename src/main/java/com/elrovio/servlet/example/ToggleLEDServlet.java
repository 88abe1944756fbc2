/*
 * Drives the CPU status LED through one BitPort pin chosen in init from the CPU type. Each request
 * reads the pin and flips it when a "toggle" parameter is present. It then renders a page showing
 * the LED state with a Toggle button that posts back to this servlet. The pin and its polarity are
 * set once in init and shared by all requests.
 */
package com.elrovio.servlet.example;

import com.dalsemi.system.BitPort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>ToggleLEDServlet</code> toggles the LED on the TINI board.
 */
public class ToggleLEDServlet extends HttpServlet {

  /**
   * Created in init, so init must run before any request is served.
   */
  private BitPort bitPort;

  /**
   * Set to true if the on and off states are inverted.
   */
  private boolean inverted;

  /**
   * Default constructor.
   */
  public ToggleLEDServlet() {
    super();
  }

  /**
   * Initializes the servlet.
   */
  public void init() throws ServletException {
    byte port;
    switch (Common.getCPU( )) {
      case 1:
      case 400:
      case 410:
      case 411:
        /* On these CPUs the meanings of "on" and "off" are reversed
         * below.
         */
        port = 2;
        inverted = true;
        break;
      case 390:
      case 0:
        port = 13;
        break;
      default:
        // An unrecognised CPU makes init fail, so the servlet is never put into service.
        throw new ServletException( "Unknown CPU" );
    }

    bitPort = new BitPort( port );
  }

  /**
   * Invokes <code>doGet</code>.
   *
   * @param req  the request
   * @param resp the response
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    doGet( req, resp );
  }

  /**
   * Services the request.
   *
   * @param req the request
   * @param res the response
   * @exception ServletException
   * @exception IOException
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    // The raw pin level, which on inverted boards is the opposite of the LED's visible state.
    boolean isOn = bitPort.read( ) != 0;

    // Toggle the LED
    if (req.getParameter( "toggle" ) != null) {
      // Flips the pin level, not the displayed state. For example, a pin reading 0 becomes 1 and
      // is set.
      isOn = !isOn;
      if (isOn) {
        bitPort.set( );
      } else {
        bitPort.clear( );
      }
    }

    // Show the actual status LED's on-ness
    if (inverted) {
      // Converts the pin level into what the LED shows. On an inverted board, a pin reading 0
      // displays as ON.
      isOn = !isOn;
    }

    res.setContentType( "text/html" );
    ServletOutputStream os = res.getOutputStream( );

    os.print( "<html><head><title>Toggle LED</title>" +
      "<style type=\"text/css\">" +
      "body{font-family: Verdana,sans-serif}" +
      "</style></head><body bgcolor=\"White\">" +
      "<h1>Toggle CPU Status LED</h1>" +
      "<form action=\"");
    // Context path plus servlet path makes the form post back to this servlet, and doPost forwards
    // to this same method.
    os.print( req.getContextPath( ) );
    os.print( req.getServletPath( ) );
    os.print( "\" method=\"post\">" );

    os.print( "<p>LED is <span style=\"background-color: " );
    os.print( isOn ? "red" : "black" );
    os.print( "; color: " );
    os.print( isOn ? "yellow" : "white" );
    os.print( "; font-weight: bolder; padding: 3px\">" );
    os.print( isOn ? "ON" : "OFF" );
    os.print( "</span> <input type=\"submit\" name=\"toggle\" value=\"Toggle\" /></p>" );

    os.print( "</form></body></html>" );
  }

}
