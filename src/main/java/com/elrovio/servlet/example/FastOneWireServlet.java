/*
 * Answers GET requests with small XML documents about the 1-Wire bus, narrowing step by step
 * according to which of the `adapter`, `port` and `device` parameters are present. With none, it
 * lists adapters. With an adapter only, it lists that adapter's ports. With a port, it selects the
 * port, lists its devices and frees the port again. With a device as well, it checks the device is
 * present and prints its reading. All device traffic happens inside
 * `beginExclusive`/`endExclusive`. Each writer puts the shared `XML_HEADER` first. Failures set a
 * status code and a message, which `doGet` emits as a single `<error>` document at the end.
 */
package com.elrovio.servlet.example;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireSensor;
import com.dalsemi.onewire.container.TemperatureContainer;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves 1-Wire adapter, port and device information as small XML documents.
 * This accepts the following parameters:
 *
 * <blockquote><pre><code>
 *   parameters          | meaning
 *   --------------------+-----------------------------------------------------
 *   (none)              | list adapters
 *   adapter             | list ports on the adapter or print error
 *   adapter,port        | list devices on the port or print error
 *   adapter,port,device | print the device's current value or print error
 * </code></pre></blockquote>
 */
public class FastOneWireServlet
    extends HttpServlet
{
    /**
     * Built in `init` and cleared in `destroy`, so it is only valid while the servlet is in
     * service; every response writer sends it first.
     */
    private byte[] XML_HEADER;

    public void init()
        throws ServletException
    {
        super.init();
        // The declaration text is plain ASCII, so the default-charset `getBytes()` gives the same
        // bytes as ISO-8859-1.
        XML_HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>".getBytes();
    }

    public void destroy() {
        super.destroy();
        XML_HEADER = null;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // With no `adapter` parameter the other parameters are ignored.
        String adapterName = req.getParameter("adapter");
        String errMsg = null;

        if (adapterName == null) {
            listAdapters(resp);
        } else {
            // `findAdapter` needs an exact name match; null leads to the "Adapter not found." 404.
            DSPortAdapter adapter = findAdapter(adapterName);
            if (adapter != null) {
                String portName = req.getParameter("port");
                if (portName == null) {
                    listPorts(resp, adapter);
                } else {
                    try {
                        // If `selectPort` throws, the inner `finally` is never entered, so
                        // `freePort` runs only for a port that was actually selected.
                        adapter.selectPort(portName);
                        String deviceAddress = req.getParameter("device");
                        // The inner try ensures that every path after a successful selection
                        // releases the port.
                        try {
                            if (deviceAddress == null) {
                                listDevices(resp, adapter);
                            } else if (deviceAddress.length() != 16) {
                                // Only the length is checked: 16 characters, as for a 64-bit
                                // address written in hex. Anything else in the string is left to
                                // `getDeviceContainer`.
                                resp.setStatus(resp.SC_NOT_FOUND);
                                errMsg = "Invalid device address.";
                            } else {
                                // A null container is treated as a device type the library does
                                // not recognise, which differs from a device that is absent.
                                OneWireContainer device = adapter.getDeviceContainer(deviceAddress);
                                if (device != null) {
                                    boolean present = false;
                                    // The exclusive hold covers only the presence check;
                                    // `endExclusive` sits in `finally` so the hold is dropped even
                                    // when the check throws.
                                    adapter.beginExclusive(true);
                                    try {
                                        present = device.isPresent();
                                    } finally {
                                        adapter.endExclusive();
                                    }
                                    if (!present) {
                                        resp.setStatus(resp.SC_NOT_FOUND);
                                        errMsg = "Device not found.";
                                    } else {
                                        printDevice(req, resp, adapter, device);
                                    }
                                } else {
                                    resp.setStatus(resp.SC_NOT_FOUND);
                                    errMsg = "Device not recognized.";
                                }
                            }
                        } finally {
                            try {
                                // Errors while freeing are ignored, so they cannot replace the
                                // response already chosen or the exception in flight.
                                adapter.freePort();
                            } catch (OneWireException e) {}
                        }
                    } catch (OneWireIOException e) {
                        // This catch must come before the `OneWireException` one, since it is the
                        // more specific type.
                        resp.setStatus(resp.SC_INTERNAL_SERVER_ERROR);
                        errMsg = "1-Wire communication error: "+e.getMessage();
                    } catch (OneWireException e) {
                        resp.setStatus(resp.SC_INTERNAL_SERVER_ERROR);
                        errMsg = "1-Wire error: "+e.getMessage();
                    }
                }
            } else {
                resp.setStatus(resp.SC_NOT_FOUND);
                errMsg = "Adapter not found.";
            }
        }

        // `errMsg` is set only on paths that wrote no body, so each response carries exactly one
        // XML document.
        if (errMsg != null) {
            printErrorMessage(resp, errMsg);
        }
    }

    /**
     * List any devices on the given 1-Wire port.
     *
     * <blockquote><pre><code>
     *   <list type="device"><item>[device]</item>*</list>
     * </code></pre></blockquote>
     */
    private void listDevices(HttpServletResponse resp, DSPortAdapter adapter)
        throws OneWireIOException, OneWireException, IOException
    {
        // The caller must have selected the port. Devices are walked with the adapter's first/next
        // search until null, so an empty port yields an empty `<list>`.
        resp.setContentType("text/xml");
        ServletOutputStream out = resp.getOutputStream();
        out.write(XML_HEADER);

        out.print("<list type=\"device\">");

        OneWireContainer device = adapter.getFirstDeviceContainer();
        while (device != null) {
            out.print("<item>");
            // Addresses, and likewise port and adapter names below, are written without XML
            // escaping.
            out.print(device.getAddressAsString());
            out.print("</item>");
            device = adapter.getNextDeviceContainer();
        }

        out.print("</list>");
    }

    /**
     * List the given 1-Wire adapter's port names.
     *
     * <blockquote><pre><code>
     *   <list type="port"><item>[port]</item>*</list>
     * </code></pre></blockquote>
     */
    private void listPorts(HttpServletResponse resp, DSPortAdapter adapter)
        throws IOException
    {
        resp.setContentType("text/xml");
        ServletOutputStream out = resp.getOutputStream();
        out.write(XML_HEADER);

        out.print("<list type=\"port\">");

        Enumeration items = adapter.getPortNames();
        while (items.hasMoreElements()) {
            out.print("<item>");
            out.print((String)items.nextElement());
            out.print("</item>");
        }

        out.print("</list>");
    }

    /**
     * List all 1-Wire adapters' names for the machine.
     *
     * <blockquote><pre><code>
     *   <list type="adapter"><item>[adapter]</item>*</list>
     * </code></pre></blockquote>
     */
    private void listAdapters(HttpServletResponse resp)
        throws IOException
    {
        resp.setContentType("text/xml");
        ServletOutputStream out = resp.getOutputStream();
        out.write(XML_HEADER);

        out.print("<list type=\"adapter\">");

        // Adapters are enumerated afresh on every request; nothing is cached.
        Enumeration items = OneWireAccessProvider.enumerateAllAdapters();
        while (items.hasMoreElements()) {
            out.print("<item>");
            DSPortAdapter adapter = (DSPortAdapter)items.nextElement();
            out.print(adapter.getAdapterName());
            out.print("</item>");
        }

        out.print("</list>");
    }

    /**
     * Print an error message in XML.
     *
     * <blockquote><pre><code>
     *   <error>[message]</error>
     * </code></pre></blockquote>
     */
    protected void printErrorMessage(HttpServletResponse resp, String msg)
        throws IOException
    {
        resp.setContentType("text/xml");
        ServletOutputStream out = resp.getOutputStream();
        out.write(XML_HEADER);

        out.print("<error>");
        // `msg` may contain exception text and is written without escaping.
        out.print(msg);
        out.print("</error>");
    }

    /**
     * Print the given device.
     *
     * <blockquote><pre><code>
     *   <value>[value]</value>
     * </code></pre></blockquote>
     */
    protected void printDevice(HttpServletRequest req,
                               HttpServletResponse resp,
                               DSPortAdapter adapter,
                               OneWireContainer device)
        throws OneWireIOException, OneWireException, IOException
    {
        // Stays null for anything that is not a temperature sensor, which produces the
        // "Unsupported device." message.
        Double value = null;
        if (device instanceof OneWireSensor) {
            OneWireSensor sensor = (OneWireSensor)device;

            // Holding the adapter exclusively keeps the read and the conversion from interleaving
            // with other users of the bus.
            adapter.beginExclusive(true);
            try {
                byte[] state = sensor.readDevice();

                // The conversion updates `state`, and the temperature is then taken from that same
                // array, so the order matters.
                if (device instanceof TemperatureContainer) {
                    ((TemperatureContainer)sensor).doTemperatureConvert(state);
                    value = new Double(((TemperatureContainer)sensor).getTemperature(state));
                }
            } finally {
                adapter.endExclusive();
            }
        }

        // The response is started only after all device access, so a 1-Wire exception above still
        // reaches `doGet`'s error path with nothing written.
        resp.setContentType("text/xml");
        ServletOutputStream out = resp.getOutputStream();
        out.write(XML_HEADER);

        if (value != null) {
            out.print("<value>");
            out.print(String.valueOf(value));
            out.print("</value>");
        } else {
            out.print("<message>Unsupported device.</message>");
        }
    }

    /**
     * Find the adapter with the given name, or <code>null</code> if not found.
     */
    private static DSPortAdapter findAdapter(String name) {
        // Linear scan where the first adapter with a matching name wins; `doGet` only calls this
        // with a non-null name.
        Enumeration items = OneWireAccessProvider.enumerateAllAdapters();
        while (items.hasMoreElements()) {
            DSPortAdapter adapter = (DSPortAdapter)items.nextElement();
            if (name.equals(adapter.getAdapterName())) {
                return adapter;
            }
        }
        return null;
    }
}
