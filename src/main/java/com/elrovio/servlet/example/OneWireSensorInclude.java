package com.elrovio.servlet.example;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet <CODE>HttpServlet</CODE> class that returns a web page for a
 * <CODE>OneWireContainer</CODE>, which is passed through the attribute
 * <CODE>"container"</CODE>.
 * Further processing is pushed down to the subclass.
 *
 */
public abstract class OneWireSensorInclude
    extends HttpServlet
{
    /**
     * Calls <CODE>doGet</CODE>.
     *
     * @param  request   the servlet request object
     * @param  response  the servlet response object
     * @throws ServletException if an servlet error occurs
     * @throws IOException if an I/O error occurs with the socket
     */
    protected final void doPost(HttpServletRequest request,
                                HttpServletResponse response)
        throws ServletException, IOException
    {
        // POST is served exactly like GET, and both are final, so subclasses supply only
        // doContainerGet.
        doGet(request,response);
    }

    /**
     * Ensures the attribute <CODE>"container"</CODE> exists and
     * contains a <CODE>OneWireContainer</CODE> device.
     * <p>
     * This method displays the name of the device,
     * its address, and then invokes the abstract
     * {@link #doContainerGet doContainerGet} method.
     *
     * @param  request   the servlet request object
     * @param  response  the servlet response object
     * @throws ServletException if a 1-Wire error occurs
     * @throws IOException if an I/O error occurs with the socket
     */
    protected final void doGet(HttpServletRequest request,
                               HttpServletResponse response)
        throws ServletException, IOException
    {
        // Get the OneWireContainer device
        OneWireContainer sensor = (OneWireContainer)request.getAttribute("container");

        // Without the container attribute a complete minimal page is sent. The normal path sets no
        // content type and writes only a fragment with no html or body tags.
        if (sensor == null)
        {
            response.setContentType("text/html");
            response.getOutputStream().print("<html><body><p>Invalid call.</p></body></html>");
            return;
        }

        // Fetched once and handed to doContainerGet, so subclass output follows the headings.
        ServletOutputStream stream = response.getOutputStream();

        // Print name and address
        stream.print("<h1>");
        // The name and alternate names go through printEscaped; the address is printed unchanged.
        Common.printEscaped(stream, sensor.getName());
        stream.print("</h1><h2>");
        stream.print(sensor.getAddressAsString());
        stream.print("</h2>");
        String aka = sensor.getAlternateNames();
        // A null or empty alternate name leaves out the paragraph.
        if ((aka != null) && (aka.length() > 0))
        {
            stream.print("<p><strong>Also known as \"");
            Common.printEscaped(stream, aka);
            stream.print("\".</strong></p>");
        }

        // OneWireException is checked and not declared by doGet, so it is wrapped in a
        // ServletException with the original as cause.
        try
        {
            doContainerGet(sensor, request, response, stream);
        }
        catch (OneWireException e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Abstract subclass method to display the component-specific
     * information for the <CODE>OneWireContainer</CODE>.
     * <p>
     * This method should print directly to the specified
     * <CODE>ServletOutputStream</CODE>.
     *
     * @param  sensor    the received OneWireContainer
     * @param  request   the servlet request object
     * @param  response  the servlet response object
     * @param  stream    the servlet output stream
     * @throws IOException if an I/O error occurs with the socket
     * @throws OneWireException if a 1-Wire error occurs
     */
    protected abstract void doContainerGet(OneWireContainer sensor,
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           ServletOutputStream stream)
        throws IOException, OneWireException;
}
