/*
 * Renders an HTML fragment for a 1-Wire device that implements TemperatureContainer, and does
 * nothing for any other container. A request may carry a "resolution" index that is applied to the
 * device before sampling. All bus access (read, optional resolution write, conversion) happens
 * inside one exclusive hold on the adapter, and everything printed afterwards is decoded from the
 * state buffer filled there. The output is a form that posts back to the same URI and query string
 * with a resolution selector, followed by a table of fixed limits and alarm settings.
 */
package com.elrovio.servlet.example;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.TemperatureContainer;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>TemperatureInclude</code> class lets the user retreive
 * temperatures from 1-Wire parts containing 1-Wire temperatures sensors.
 */
public class TemperatureInclude extends OneWireSensorInclude {

  /**
   * Default constructor.
   */
  public TemperatureInclude() {
    super();
  }

  /**
   * Creates an output string that represents the state of the
   * 1-Wire container and writes it to the output.  If the current
   * container does not implement the required interface, it does
   * nothing.
   */
  protected void doContainerGet(OneWireContainer container, HttpServletRequest request, HttpServletResponse response, ServletOutputStream out)
    throws IOException, OneWireException {

    String resParam;
    // Stays 0.0 unless a valid index is given, and 0.0 later means "don't change the resolution".
    double selectRes = 0.0;

    if (!(container instanceof TemperatureContainer)) {
      return;
    }

    TemperatureContainer sensor = (TemperatureContainer) container;
    DSPortAdapter adapter = container.getAdapter();

    // Get the resolution parameter
    resParam = request.getParameter( "resolution" );
    if (resParam != null) {
      try {
        // The parameter is an index into the device's own resolution list, not a value. For
        // example, "resolution=1" picks the second entry. A non-numeric, negative or too-large
        // index is swallowed here and leaves selectRes at 0.0.
        selectRes = sensor.getTemperatureResolutions()[ Integer.parseInt( resParam ) ];
      } catch (NumberFormatException nfe) {
      } catch (ArrayIndexOutOfBoundsException aioobe) {}
    }

    // Print the features
    out.print( "<p><em>Features</em>" );
    if (sensor.hasSelectableTemperatureResolution()) {
      out.print( " selectable-resolution" );
    }
    if (sensor.hasTemperatureAlarms()) {
      out.print( " has-alarms" );
    } else if (!sensor.hasSelectableTemperatureResolution()) {
      out.print( " &lt;none&gt;" );
    }
    out.print( "</p>" );

    //
    // Sample the sensor 
    //
    byte[] state;
    // The exclusive hold keeps other users of the adapter off the bus between the read, the write
    // and the conversion. The finally block always releases it, even when a call throws.
    adapter.beginExclusive( true );
    try {
      // Read in sensors current state 
      state = sensor.readDevice( );

      // Change resolution if parameter given 
      if (sensor.hasSelectableTemperatureResolution() && (selectRes > 0.0)) {
        try {
          sensor.setTemperatureResolution( selectRes, state );
          sensor.writeDevice( state );
        } catch (OneWireException e) {
          // The page shows what the device holds
          state = sensor.readDevice( );
        }
      }

      // Perform the actual temperature conversion
      sensor.doTemperatureConvert( state );
    } finally {
      adapter.endExclusive( );
    }
    
    //
    // Print out the form
    //
    out.print( "</p><form action=\"" );
    // The path is escaped for the attribute, a quote as in a URI; the query
    // string comes escaped already
    Common.printEscaped( out, request.getRequestURI( ).replace( "\"", "%22" ) );
    out.write( '?' );
    out.print( (String) request.getAttribute( "queryString" ) );
    out.print( "\" method=\"post\"><table cellpadding=\"3\" border=\"0\">" +
      "<tr><th>Temperature</th><th>Resolution</th></tr>" +
      "<tr><td><big>" );
    // Decoded from the state buffer filled during the exclusive block, so no bus access happens
    // here.
    out.print( sensor.getTemperature( state ) );
    out.print( "&deg;C</big></td><td>" );
    double currentRes = sensor.getTemperatureResolution( state );

    if (sensor.hasSelectableTemperatureResolution()) {
      out.print( "<select name=\"resolution\">" );
      double resolutions[] = sensor.getTemperatureResolutions( );

      for (int i = 0; i < resolutions.length; i++) {
        out.print( "<option value=\"" );
        out.print( i );
        out.write( '\"' );
        // An option is marked selected only when it exactly equals the device's current
        // resolution. If none matches, the browser shows the first option.
        if (currentRes == resolutions[i]) {
          out.print( " selected=\"selected\"" );
        }
        out.write( '>' );
        out.print( resolutions[i] );
        out.print( "&deg;C" );
        out.print( "</option>" );
      }

      out.print( "</select>" );
    }
    else {
      out.print( currentRes );
      out.print( "&deg;C" );
    }

    out.print( "</td></tr>" +
      "<tr><td colspan=\"2\" align=\"center\"><input type=\"submit\" " +
      "value=\"Resample\" /></td></tr></table></form>" );

    //
    // Print out the other properties of this part
    //
    out.print( "<table border=\"0\">" );
    
    // Print out min. and max. temp.
    printTableEntry( out, "Min. temperature:", sensor.getMinTemperature( ) );
    printTableEntry( out, "Max. temperature:", sensor.getMaxTemperature( ) );

    // Print out alarm info if there is any
    if (sensor.hasTemperatureAlarms( )) {
      Common.printRowSeparator( out );

      try {
        // If any alarm read throws, the rows already printed stay and the rest of the alarm block
        // is skipped.
        printTableEntry( out, "Alarm low:", sensor.getTemperatureAlarm( TemperatureContainer.ALARM_LOW, state ) );
        printTableEntry( out, "Alarm high:", sensor.getTemperatureAlarm( TemperatureContainer.ALARM_HIGH, state ) );
        printTableEntry( out, "Alarm resolution:", sensor.getTemperatureAlarmResolution( ) );
      } catch (OneWireException e) {}
    }

    out.print( "</table>" );
  }

  /*
   * Utility to print a table entry.
   */
  private static void printTableEntry( ServletOutputStream out, String name, double temp )
          throws IOException {
    out.print( "<tr><td>" );
    out.print( name );
    out.print( "</td><td align=\"right\"><strong>" );
    out.print( temp );
    out.print( "&deg;C</strong></td></tr>" );
  }

}
