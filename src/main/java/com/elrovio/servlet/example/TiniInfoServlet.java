/*
 * Builds an HTML status page for the board. It reports the shell, firmware, hardware and serial
 * number, the CPU type and clock, the system uptime, and heap totals. It also shows server uptime
 * and a request count, read from two servlet-context attributes that other code must store.
 * Missing or unrecognised values are shown as "<unknown>" rather than failing the page.
 */
package com.elrovio.servlet.example;

import com.dalsemi.system.TINIOS;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>TiniInfoServlet</code> class prints out various
 * system information.
 */
public class TiniInfoServlet extends HttpServlet {

  /**
   * Default constructor.
   */
  public TiniInfoServlet() {
    super();
  }

  /**
   * Services the request.
   *
   * @param req  the request
   * @param resp the response
   * @exception ServletException
   * @exception IOException
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {

    Long startTime;
    int requestCount[];
    Runtime runtime = Runtime.getRuntime( );
    // Sampled before any page output is built, so the figures reflect the heap when the request
    // arrived.
    long totalMem = runtime.totalMemory( );
    long freeMem = runtime.freeMemory( );

    resp.setContentType( "text/html" );
    ServletOutputStream os = resp.getOutputStream( );

    os.print( "<html><head><title>TINI Information Servlet</title>" +
      "<style type=\"text/css\">" +
      "body{font-family: Verdana,sans-serif}" +
      "</style></head>" +
      "<body bgcolor=\"White\"><h1>System Status</h1>" );

    os.print( "<table border=\"0\"><tr><td>Shell is</td><td><strong>" );
    os.print( TINIOS.getShellName( ) );
    os.write( '/' );
    os.print( TINIOS.getShellVersion( ) );
    os.print( "</strong></td></tr><tr><td>" );

    os.print( "Firmware is" );
    os.print( "</td><td><strong>" );
    os.print( TINIOS.getTINIOSFirmwareVersion( ) );
    os.print( "</strong></td></tr><tr><td>" );

    os.print( "Hardware is" );
    os.print( "</td><td>" );
    String hwVersion = TINIOS.getTINIHWVersion( );
    if (hwVersion == null) {
      // A null hardware version prints "<unknown>" instead of "null".
      os.print( "&lt;unknown&gt;" );
    } else {
      os.print( "<strong>" );
      os.print( hwVersion );
      os.print( "</strong>" );
    }
    os.print( "</td></tr><tr><td>" );
    
    os.print( "S/N" );
    os.print( "</td><td><strong>" );
    os.print( TINIOS.getTINISerialNumber( ) );
    os.print( "</strong></td></tr><tr><td>" );

    os.print( "Chip is" );
    os.print( "</td><td><strong>" );
    // Two codes map to each older chip name: both 0 and 390 print DS80C390, and both 1 and 400
    // print DS80C400. Any other code prints "<unknown>".
    switch (Common.getCPU( )) {
      case 0:
      case 390:
        os.print( "DS80C390" );
        break;
      case 1:
      case 400:
        os.print( "DS80C400" );
        break;
      case 410:
        os.print( "DS80C410" );
        break;
      case 411:
        os.print( "DS80C411" );
        break;
      default:
        os.print( "&lt;unknown&gt;" );
        break;
    }
    os.print( " at " );
    // Printed as the crystal frequency in Hz followed by the clock multiplier, for example "... Hz
    // x 2".
    os.print( TINIOS.getCrystalSpeed( ) );
    os.print( "Hz x " );
    os.print( TINIOS.getClockMultiplier( ) );
    os.print( "</strong></td></tr><tr><td>" );

    os.print( "Uptime is" );
    os.print( "</td><td><strong>" );
    // Given milliseconds since the system started.
    Common.printElapsedTime( os, TINIOS.uptimeMillis( ) );
    os.print( "</strong></td></tr>" );

    Common.printRowSeparator( os );

    os.print( "<tr><td>Total memory</td><td>" );
    os.print( totalMem );
    os.print( "</td></tr><tr><td>Free memory</td><td>" );
    os.print( freeMem );
    os.print( "</td></tr>" );

    Common.printRowSeparator( os );

    // Print out server info 
    os.print( "<tr><td>Server uptime is</td><td>" );
    // Expected to be a Long holding a System.currentTimeMillis value from server start. If the
    // attribute is absent, "<unknown>" is printed instead.
    startTime = (Long) getServletContext( ).getAttribute( "com.elrovio.http.startTime" );
    if (startTime != null) {
      os.print( "<strong>" );
      // For example, a start of 1,000 and a current time of 61,000 give 60,000 ms, which is
      // printed as the elapsed time.
      long delta = System.currentTimeMillis( ) - startTime.longValue( );
      Common.printElapsedTime( os, delta );
      os.print( "</strong>" );
    } else {
      os.print( "&lt;unknown&gt;" );
    }
    os.print( "</td></tr><tr><td>" );

    os.print( "Total requests</td><td>" );
    requestCount = (int[]) getServletContext().getAttribute( "com.elrovio.http.requestCount" );
    // The count is shared as a one-element int array so other code can update it in place. A
    // missing array, or one of any other length, prints "<unknown>".
    if ((requestCount != null) && (requestCount.length == 1)) {
      os.print( "<strong>" );
      os.print( requestCount[0] );
      os.print( "</strong>" );
    } else {
      os.print( "&lt;unknown&gt;" );
    }
    os.print( "</td></tr><tr><td>" );

    os.print( "Server is" );
    os.print( "</td><td><strong>" );
    os.print( getServletContext( ).getServerInfo( ) );
    os.print( "</strong></td></tr></table>" );

    Common.printBodyTrailer( os );

    os.print( "</body></html>" );
  }

}
