package com.elrovio.servlet.example;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.container.MemoryBank;
import com.dalsemi.onewire.container.OTPMemoryBank;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.PagedMemoryBank;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides an interactive user interface for
 * exploring the components of a 1-Wire network on the local machine.
 */
public class OneWireServlet extends HttpServlet
{
	/**
	 * The number of bytes per line when displaying memory banks.
	 */
	private static final int BYTES_PER_LINE = 32;
	/**
	 * The maximum number of table columns per table.
	 */
	private static final int MAX_COLUMNS = 16;
	/**
	 * A mapping of family codes to internal servlets.
	 */
	private String[] familyCodeMap;

	/**
	 * Perform any initialization that needs to make place before the first
	 * request can be accepted.
	 *
	 * @throws ServletException may be thrown
	 */
	public void init()
		throws ServletException
	{
		super.init();

		// Create the internal servlet map
		familyCodeMap = new String[128];
	}

	/**
	 * Destroy this servlet.  After this method has been called, the
	 * servlet cannot accept any more requests.
	 */
	public void destroy()
	{
		super.destroy();

		familyCodeMap = null;
	}

	/**
	 * Services POST requests by simply invoking <code>doGet</code>.
	 *
	 * @param req the HttpServletRequest
	 * @param resp the HttpServletResponse
	 *
	 * @throws ServletException may be thrown
	 * @throws IOException may be thrown
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		// POST is handled exactly like GET, so parameters may come from either.
		doGet(req, resp);
	}

	/**
	 * Processes the incoming user request.
	 *
	 * @param req the HttpServletRequest
	 * @param resp the HttpServletResponse
	 *
	 * @throws ServletException may be thrown
	 * @throws IOException may be thrown
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		// The content type is set before the stream is obtained and anything is written.
		resp.setContentType("text/html");
		ServletOutputStream out = resp.getOutputStream();

		try {
			out.print("<html><head><title>1-Wire Explorer Servlet</title>"
				+ "<style type=\"text/css\">"
				+ "body{font-family: Verdana,sans-serif}"
				+ "</style>"
				+ "</head><body bgcolor=\"White\">");

			// Get the request's parameters
			String adapterName = req.getParameter("adapter"),
				portName = req.getParameter("port");

			// Both parameters are needed to open an adapter. If either is missing, the adapter
			// list is shown instead.
			if ((adapterName != null) && (portName != null)) {
				try {
					doAdapterRequest(req, resp, out,
						adapterName, portName);
				}
				catch (OneWireException owe) {
					// Adapter errors are shown in the page instead of failing the request, so the
					// trailer and closing tags still follow.
					out.print("<strong>");
					Common.printEscaped(out, owe.toString());
					out.print("</strong>");
				}
			}
			else {
				doDefaultRequest(req, out);
			}

			Common.printBodyTrailer(out);

			out.print("</body></html>");
		}
		catch (IOException e) {
			// Return quietly if the response can't be written
		}
	}

	/**
	 * Handles a default request for device information.
	 *
	 * @param req the HTTP request
	 * @param out the response stream
	 *
	 * @throws IOException may be thrown
	 */
	private void doDefaultRequest(HttpServletRequest req, ServletOutputStream out)
		throws IOException
	{
		String path = req.getContextPath() + req.getServletPath();

		out.print("<h1>1-Wire Explorer</h1>"
			+ "<p>This interactive servlet allows you to explore the "
			+ "1-Wire network on this machine.  Simply click on the "
			+ "component or device of interest to examine it in "
			+ "more detail.</p>"
			+ "<h2>Port Adapters</h2>");

		// Go through the list of all port adapters known to the
		// access provider.  If there are none, show an error.

		Enumeration adapters = OneWireAccessProvider.enumerateAllAdapters();

		// Checked before the loop because the loop consumes the enumeration. The result decides
		// both the list wrapper and the empty message.
		boolean foundAdapters = adapters.hasMoreElements();

		if (foundAdapters) {
			out.print("<dl>");
		}

		while (adapters.hasMoreElements()) {
			DSPortAdapter adapter = (DSPortAdapter)adapters.nextElement();

			out.print("<dt>Found <strong>");
			Common.printEscaped(out, adapter.getAdapterName());
			out.print("</strong>");

			// Show a list of available ports for this adapter
			Enumeration portNames = adapter.getPortNames();

			if (portNames.hasMoreElements()) {
				out.print(". Available ports: ");

				boolean first = true;

				// Entered only after hasMoreElements was true, so the loop tests at the end. Every
				// entry but the first is preceded by a comma, and the last closes the term with a
				// period.
				while (true) {
					if (!first) out.print(", ");
					else first = false;

					String portName = (String)portNames.nextElement();

					out.print("<a href=\"");
					out.print(path);
					out.print("?adapter=");
					// Names are URL-encoded for the query. Separators are written as "&amp;"
					// because the link sits inside an HTML attribute.
					out.print(encodeParam(adapter.getAdapterName()));
					out.print("&amp;port=");
					out.print(encodeParam(portName));
					out.print("\">");
					Common.printEscaped(out, portName);
					out.print("</a>");

					if (!portNames.hasMoreElements()) {
						out.print(".</dt>");
						break;
					}
				}
			}
			else {
				out.print(". No available ports.</dt>");
			}
		}

		if (foundAdapters) {
			out.print("</dl>");
		}
		else {
			out.print("<p>No port adapters found.</p>");
		}
	}

	/**
	 * Handles a request for a specific adapter.
	 *
	 * @param req the HTTP request
	 * @param resp the HTTP response
	 * @param out the response stream
	 * @param adapterName the adapter name for the request
	 * @param portName the port name for the request
	 *
	 * @throws ServletException may be thrown
	 * @throws IOException may be thrown
	 * @throws OneWireException may be thrown
	 */
	private void doAdapterRequest(
		HttpServletRequest req, HttpServletResponse resp,
		ServletOutputStream out, String adapterName, String portName)
		throws ServletException, IOException, OneWireException
	{
		// If we get here, the user has requested an adapter
		// and a port.
		//
		// First, try to allocate the adapter and port.  If the request
		// failed, show an error message related to the requested
		// adapter:port.

		DSPortAdapter adapter;

		try {
			adapter = OneWireAccessProvider.getAdapter(
				adapterName, portName);
		}
		catch (OneWireException owe) {
			out.print("<h1>Adapter \"");
			Common.printEscaped(out, adapterName);
			// An I/O exception means the adapter was reached but communication failed. Any other
			// OneWireException is reported as the adapter not being found.
			if (owe instanceof OneWireIOException) {
				out.print("\"</h1><p>"
					+ "Error communicating with adapter on port "
					+ "<strong>");
			}
			else {
				out.print("\"</h1><p>"
					+ "Adapter not found on port "
					+ "<strong>");
			}
			Common.printEscaped(out, portName);
			out.print("</strong>.</p>"
				+ "<p>Message: <strong>");
			// getMessage can return null, and String.valueOf turns that into the text "null".
			Common.printEscaped(out, String.valueOf(owe.getMessage()));
			out.print("</strong></p>");

			// No port was allocated on this path, so there is nothing to free and the return skips
			// the finally below.
			return;
		}

		try {
			// Now that we have a valid adapter, we can inspect
			// its parts

			// Look for a device parameter, if no device is specified
			// then show information about the specified adapter
			String deviceAddress = req.getParameter("device");
			if (deviceAddress != null) {
				// Handle device request
				doDeviceRequest(req, resp, out,
					adapter, adapterName, portName, deviceAddress);
			}
			else {
				// Report the adapter configuration and various features
				out.print("<h1>Adapter Explorer</h1>"
					+ "<p>This page allows you to you "
					+ "to explore the 1-Wire devices "
					+ "attached to a specific adapter."
					+ "  Simply click on the device "
					+ "of interest to examine it in "
					+ "more detail.</p>"
					+ "<h2>Adapter Information</h2>"
					+ "<table border=\"0\">");

				Common.printTableEntry(out, "Name:",
					adapter.getAdapterName());
				Common.printTableEntry(out, "Class version:",
					adapter.getClassVersion());

				Common.printRowSeparator(out);

				Common.printTableEntry(out, "Port:",
					(portName != null) ? portName : "<none>");
				Common.printTableEntry(out, "Required port type:",
					adapter.getPortTypeDescription());
				Common.printTableEntry(out, "Address:",
					adapter.getAdapterAddress());
				Common.printTableEntry(out, "Version:",
					adapter.getAdapterVersion());

				Common.printRowSeparator(out);

				// Examine the device's capabilities

				out.print("<tr valign=\"top\"><td>This device can:</td><td>");

				// Stays true until the first supported capability opens the list. The list is
				// therefore opened once and closed only if it was opened. An adapter with no
				// capabilities leaves the cell empty.
				boolean listNotOpened = true;

				if (adapter.canDeliverPower()) {
					out.print("<ul><li>deliver power</li>");
					listNotOpened = false;
				}
				if (adapter.canDeliverSmartPower()) {
					if (listNotOpened) { out.print("<ul>"); listNotOpened = false; }
					out.print("<li>deliver smart power</li>");
				}
				if (adapter.canProgram()) {
					if (listNotOpened) { out.print("<ul>"); listNotOpened = false; }
					out.print("<li>program</li>");
				}
				if (adapter.canBreak()) {
					if (listNotOpened) { out.print("<ul>"); listNotOpened = false; }
					out.print("<li>do break mode</li>");
				}
				if (adapter.canFlex()) {
					if (listNotOpened) { out.print("<ul>"); listNotOpened = false; }
					out.print("<li>do flex speed</li>");
				}
				if (adapter.canOverdrive()) {
					if (listNotOpened) { out.print("<ul>"); listNotOpened = false; }
					out.print("<li>do overdrive speed</li>");
				}
				if (adapter.canHyperdrive()) {
					if (listNotOpened) { out.print("<ul>"); listNotOpened = false; }
					out.print("<li>do hyperdrive speed</li>");
				}

				if (!listNotOpened) out.print("</ul>");

				out.print("</td></tr></table>"
					+ "<h2>1-Wire Devices</h2>"
					+ "<p>Searching...</p>");

				// Find the devices on this adapter
				adapter.beginExclusive(true);
				// endExclusive in the finally releases the adapter even when the search throws.
				try {
					adapter.setSearchAllDevices();
					adapter.setSpeed(DSPortAdapter.SPEED_REGULAR);
					adapter.targetAllFamilies();

					OneWireContainer owd = adapter.getFirstDeviceContainer();

					if (owd != null) {
						int count = 0;

						out.print("<dl>");

						while (true) {
							count++;

							out.print("<dt>");

							String addressString = owd.getAddressAsString();

							boolean makeLink = false;

							// Link only devices with a sub-servlet or a specific container class
							if ((getServletNameForDevice(owd) != null) ||
									!owd.getClass().isAssignableFrom(OneWireContainer.class)) {
								// isAssignableFrom(OneWireContainer) holds only when the device's
								// runtime class is OneWireContainer itself, so any more specific
								// container class gets a link even without a sub-servlet.
								makeLink = true;
							}

							if (makeLink) {
								out.print("<a href=\"");
								out.print(req.getContextPath());
								out.print(req.getServletPath());
								out.print("?adapter=");
								out.print(encodeParam(adapterName));
								if (portName != null) {
									out.print("&amp;port=");
									out.print(encodeParam(portName));
								}
								out.print("&amp;device=");
								out.print(encodeParam(addressString));
								out.print("\">");

								out.print(addressString);

								out.print("</a>");
							}
							else {
								out.print("<strong>");
								out.print(addressString);
								out.print("</strong>");
							}

							out.print(" &mdash; ");

							Common.printEscaped(out, owd.getName());

							// Print the additional names if there are any
							String altNames = owd.getAlternateNames();
							// Null or empty alternate names are left out.
							if ((altNames != null) && (altNames.length() > 0)) {
								out.print(" (");
								Common.printEscaped(out, altNames);
								out.print(")");
							}

							out.print("</dt><dd>");

							Common.printEscaped(out, owd.getDescription());

							out.print("</dd>");

							owd = adapter.getNextDeviceContainer();
							if (owd == null) break;
						}

						out.print("</dl>"
							+ "<p>Found <strong>");
						out.print(count);
						out.print("</strong> 1-Wire device");
						// Pluralizes for any count other than one.
						if (count != 1) out.write('s');
						out.print(".</p>");
					}
					else {
						out.print("<p>No 1-Wire devices found.</p>");
					}
				}
				finally {
					adapter.endExclusive();
				}
			}
		}
		finally {
			// Give up the port
			try {
				// Runs for both the adapter page and device pages. A failure here is ignored so it
				// cannot replace an exception already propagating from the try block.
				adapter.freePort();
			}
			catch (OneWireException owe) {
				// Ignore failures to free the port
			}
		}
	}

	/**
	 * Handles a request for a specific device on a specific adapter.
	 *
	 * @param req the HTTP request
	 * @param resp the HTTP response
	 * @param out the response stream
	 * @param adapter the adapter to use
	 * @param adapterName the adapter name
	 * @param portName the port name
	 * @param deviceAddress the device address
	 *
	 * @throws ServletException may be thrown
	 * @throws IOException may be thrown
	 * @throws OneWireException may be thrown
	 */
	private void doDeviceRequest(
		HttpServletRequest req, HttpServletResponse resp, ServletOutputStream out,
		DSPortAdapter adapter, String adapterName, String portName, String deviceAddress)
		throws ServletException, IOException, OneWireException
	{
		// Create a new container for the specified device
		OneWireContainer ib;
		boolean exists = false;

		// Make sure the device exists
		if (deviceAddress.length() == 16) {
			ib = adapter.getDeviceContainer(deviceAddress);
		}
		else {
			ib = null;
		}

		// If the container was created from the specified address,
		// check to see if the device is actually present.
		if (ib != null) {
			// The presence check holds the adapter exclusively, and the finally releases it on
			// failure too.
			adapter.beginExclusive(true);
			try {
				exists = ib.isPresent();
			}
			finally {
				adapter.endExclusive();
			}
		}

		if (exists) {
			// Check for content parameters
			String bankParam = req.getParameter("bank");

			if (bankParam != null) {
				// Display the contents of the requested memory bank
				doBankRequest(out, adapter, ib, deviceAddress, bankParam);
			}
			else if (req.getParameter("doBanks") != null) {
				// Show the bank information for this device
				printContainer(req, out, ib, adapterName, portName, deviceAddress);
			}
			else {
				// Check for a sub-servlet
				String servletName = getServletNameForDevice(ib);
				RequestDispatcher rd;
				// Falls back to the default device page when no name is configured or the context
				// has no servlet by that name.
				if ((servletName != null) &&
						((rd = getServletContext().getNamedDispatcher(servletName)) != null)) {
					// Set the container to be used by the servlet
					req.setAttribute("container", ib);

					// The rest of the query string, with HTML-escaped
					// separators
					StringBuffer queryString = new StringBuffer();
					queryString.append("adapter=").append(encodeParam(adapterName));
					if (portName != null) {
						queryString.append("&amp;port=").append(encodeParam(portName));
					}
					queryString.append("&amp;device=").append(encodeParam(deviceAddress));

					// The sub-servlet receives the device through the "container" attribute and
					// the link parameters through this one. The string has no leading '?'.
					req.setAttribute("queryString", queryString.toString());

					try {
						rd.include(req, resp);
					}
					catch (ServletException se) {
						// A OneWire failure wrapped by the included servlet is rethrown unwrapped,
						// so doGet reports it as page text rather than as a servlet error.
						if (se.getRootCause() instanceof OneWireException) {
							throw (OneWireException)se.getRootCause();
						}
						else {
							throw se;
						}
					}
				}
				else {
					// Just display the container's default information
					printContainer(req, out, ib, adapterName, portName, deviceAddress);
				}
			}
		}
		else {
			// Show an error message about the device
			out.print("<h1>Device \"");
			Common.printEscaped(out, deviceAddress);
			out.print("\"</h1>"
				+ "<p>Device not found on this adapter.</p>");
		}
	}

	/**
	 * Handles a request for information about a device's memory bank.
	 *
	 * @param out the response stream
	 * @param adapter the adapter
	 * @param ib the container
	 * @param deviceAddress the device's address
	 * @param bankParam the bank parameter
	 *
	 * @throws IOException may be thrown
	 * @throws OneWireException may be thrown
	 */
	private void doBankRequest(ServletOutputStream out,
		DSPortAdapter adapter, OneWireContainer ib,
		String deviceAddress, String bankParam)
		throws IOException, OneWireException
	{
		// First, see if the bank parameter is an integer, then
		// go through the list of banks and find the specified one.
		int ii = -1;
		try {
			// A non-numeric value leaves ii at -1. Like a negative number or an index past the
			// last bank, it falls through to the not-found message.
			ii = Integer.parseInt(bankParam);
		}
		catch (NumberFormatException nfe) {
			// Leave ii == -1
		}

		if (ii >= 0) {
			for (Enumeration banks = ib.getMemoryBanks();
					banks.hasMoreElements(); ) {
				// Counts down the requested index while walking the banks, so bank "2" skips two
				// banks and shows the third. This is the same zero-based order printContainer uses
				// to number its links.
				if (ii-- <= 0) {
					printContainerHeader(out, ib, deviceAddress);

					out.print("<h2>Memory Bank</h2><p><strong>");
					MemoryBank mb = (MemoryBank)banks.nextElement();
					Common.printEscaped(out, mb.getBankDescription());
					out.print("</strong></p><p>");

					// List the features of this memory bank
					printMemoryBankInfo(out, mb);

					// Read the bank's contents
					out.print("</p><h2>Memory Bank Contents</h2>");

					printMemoryBankData(out, adapter, mb);
					return;
				}
				// A skipped bank must still be consumed so the enumeration advances.
				banks.nextElement();
			}
		}

		// The bank was not found
		out.print("<h1>Memory Bank \"");
		Common.printEscaped(out, bankParam);
		out.print("\"</h1>"
			+ "<p>Memory bank not found on this device.</p>");
	}

	/**
	 * Looks up the sub-servlet name for a device's family code from the
	 * init parameters, caching the result.
	 */
	private String getServletNameForDevice(OneWireContainer ibc)
	{
		// The family code is the first address byte. Masking it to seven bits keeps it within the
		// 128-entry map, so two codes that differ only in the top bit share one slot and one init
		// parameter.
		int familyCode = ibc.getAddress()[0] & 0x7F;

		// A null slot also means no servlet name was found, so a family without an init parameter
		// is looked up again on every call.
		if (familyCodeMap[familyCode] == null) {
			StringBuffer sb = new StringBuffer(12);
			sb.append("familyCode");
			// The parameter name is "familyCode" plus two lower-case hex digits. For example,
			// family 0x2c gives "familyCode2c" and 0x05 gives "familyCode05". That is exactly
			// twelve characters, matching the buffer capacity.
			if (familyCode < 16) {
				sb.append('0');
			}
			else {
				sb.append(HEX_DIGITS[familyCode >> 4]);
			}
			sb.append(HEX_DIGITS[familyCode & 0x0F]);

			String servletName = getInitParameter(sb.toString());
			if (servletName == null) {
				// Try some upper-case letters
				sb.setCharAt(10, Character.toUpperCase(sb.charAt(10)));
				sb.setCharAt(11, Character.toUpperCase(sb.charAt(11)));

				servletName = getInitParameter(sb.toString());
			}

			familyCodeMap[familyCode] = servletName;
		}

		return familyCodeMap[familyCode];
	}

	/**
	 * Prints the header for a container.
	 *
	 * @param out the response stream
	 * @param ibc the container
	 * @param deviceAddress the devices address
	 *
	 * @throws IOException may be thrown
	 */
	private static void printContainerHeader(
		ServletOutputStream out, OneWireContainer ibc, String deviceAddress)
		throws IOException
	{
		out.print("<h1>");
		Common.printEscaped(out, ibc.getName());
		out.print("</h1><h2>");
		Common.printEscaped(out, deviceAddress);
		out.print("</h2>");

		String altNames = ibc.getAlternateNames();
		if ((altNames != null) && (altNames.length() > 0)) {
			out.print("<p><strong>Also known as \"");
			Common.printEscaped(out, altNames);
			out.print("\".</strong></p>");
		}
	}

	/**
	 * Reports information about a selected device.  This routine may be used
	 * explicitly by sub-servlets if they are designed to do so.
	 *
	 * @param req the HTTP request
	 * @param out the response stream
	 * @param ibc the container
	 * @param adapterName the adapter name
	 * @param portName the port name
	 * @param deviceAddress the device address
	 *
	 * @throws IOException may be thrown
	 */
	static void printContainer(
		HttpServletRequest req, ServletOutputStream out, OneWireContainer ibc,
		String adapterName, String portName, String deviceAddress)
		throws IOException
	{
		// Print out general information about the container
		printContainerHeader(out, ibc, deviceAddress);

		out.print("<p>");
		Common.printEscaped(out, ibc.getDescription());
		out.print("</p>"
			+ "<p>Max. speed is <strong>");

		switch (ibc.getMaxSpeed()) {
			case DSPortAdapter.SPEED_REGULAR:
				out.print("regular");
				break;
			case DSPortAdapter.SPEED_FLEX:
				out.print("flexible");
				break;
			case DSPortAdapter.SPEED_OVERDRIVE:
				out.print("overdrive");
				break;
			case DSPortAdapter.SPEED_HYPERDRIVE:
				out.print("hyperdrive");
				break;
			default:
				// Negative speeds are reported as unknown, and any other unlisted value as a newer
				// speed.
				if (ibc.getMaxSpeed() < 0) {
					out.print("&lt;unknown&gt;");
				}
				else {
					out.print("&lt;some future speed&gt;");
				}
				break;
		}

		out.print("</strong>.</p>"
			+ "<h2>Memory Banks</h2>");

		int bankCount = 0;
		Enumeration banks = ibc.getMemoryBanks();
		if (banks.hasMoreElements()) {
			out.print("<dl>");

			while (true) {
				MemoryBank mb = (MemoryBank)banks.nextElement();
				out.print("<dt><a href=\"");
				out.print(req.getContextPath());
				out.print(req.getServletPath());
				out.print("?adapter=");
				out.print(encodeParam(adapterName));
				if (portName != null) {
					out.print("&amp;port=");
					out.print(encodeParam(portName));
				}
				out.print("&amp;device=");
				out.print(encodeParam(deviceAddress));
				out.print("&amp;bank=");
				// Bank indices start at 0 and follow enumeration order, matching how doBankRequest
				// counts.
				out.print(bankCount++);
				out.print("\">");
				Common.printEscaped(out, mb.getBankDescription());
				out.print("</a></dt><dd>");

				// List the features of this memory bank
				printMemoryBankInfo(out, mb);

				out.print("</dd>");

				if (!banks.hasMoreElements()) {
					break;
				}
			}
			out.print("</dl><p>Found <strong>");
			out.print(bankCount);
			out.print("</strong> memory bank");
			if (bankCount != 1) out.write('s');
			out.print(".</p>");
		}
		else {
			out.print("<p>No memory banks found.</p>");
		}
	}

	/**
	 * Prints information about the features of a memory bank.
	 *
	 * @param out the response stream
	 * @param bank the MemoryBank
	 *
	 * @throws IOException may be thrown.
	 */
	static void printMemoryBankInfo(ServletOutputStream out, MemoryBank bank)
		throws IOException
	{
		out.print("<em>Size</em> ");
		out.print(bank.getSize());
		if (bank.getSize() != 1) {
			out.print(" bytes");
		}
		else {
			out.print(" byte");
		}
		out.print(" starting at physical address ");
		out.print(bank.getStartPhysicalAddress());

		out.print("<br /><em>Features</em>");
		if (bank.isReadWrite()) {
			out.print(" Read/Write");
		}
		else if (bank.isWriteOnce()) {
			out.print(" Write-once");
		}
		else if (bank.isReadOnly()) {
			out.print(" Read-only");
		}

		out.print(bank.isGeneralPurposeMemory() ? " general-purpose" : " not-general-purpose");
		out.print(bank.isNonVolatile() ? " non-volatile" : " volatile");

		if (bank.needsProgramPulse()) {
			out.print(" needs-program-pulse");
		}
		if (bank.needsPowerDelivery()) {
			out.print(" needs-power-delivery");
		}

		if (bank instanceof PagedMemoryBank) {
			PagedMemoryBank mbp = (PagedMemoryBank)bank;

			out.print("<br /><em>Pages</em> ");
			out.print(mbp.getNumberPages());
			if (mbp.getNumberPages() != 1) {
				out.print(" pages of ");
			}
			else {
				out.print(" page of ");
			}

			out.print(mbp.getPageLength());
			if (mbp.getPageLength() != 1) {
				out.print(" bytes; ");
			}
			else {
				out.print(" byte; ");
			}

			out.print(mbp.getMaxPacketDataLength());
			if (mbp.getMaxPacketDataLength() != 1) {
				out.print(" bytes");
			}
			else {
				out.print(" byte");
			}
			out.print(" packet data payload");

			boolean pageAutoCRC = mbp.hasPageAutoCRC();
			boolean canLockPage = false;
			boolean canRedirectPage = false;
			boolean canLockRedirectPage = false;

			if (mbp instanceof OTPMemoryBank) {
				OTPMemoryBank mbo = (OTPMemoryBank)mbp;

				canLockPage = mbo.canLockPage();
				canRedirectPage = mbo.canRedirectPage();
				canLockRedirectPage = mbo.canLockRedirectPage();
			}

			if (pageAutoCRC || canLockPage || canRedirectPage ||
				canLockRedirectPage) {
				out.print("<br /><em>Page Features</em>");
				if (pageAutoCRC) {
					out.print(" page-device-CRC");
				}
				if (canRedirectPage) {
					out.print(" pages-redirectable");
				}
				if (canLockPage) {
					out.print(" pages-lockable");
				}
				if (canLockRedirectPage) {
					out.print(" redirection-lockable");
				}
			}

			if (mbp.hasExtraInfo()) {
				String infoDesc = mbp.getExtraInfoDescription();
				out.print("<br /><em>Extra Page Info</em> ");
				if (infoDesc != null) {
					out.write('"');
					out.print(infoDesc);
					out.print("\"; ");
				}
				else {
					out.print("&lt;none&gt; ");
				}

				out.print(mbp.getExtraInfoLength());
				if (mbp.getExtraInfoLength() != 1) {
					out.print(" bytes");
				}
				else {
					out.print(" byte");
				}
			}
		}
	}

	/**
	 * Prints the data in a memory bank.
	 *
	 * @param out the response stream
	 * @param adapter the adapter to use
	 * @param mb the memory bank to use
	 *
	 * @throws IOException may be thrown
	 * @throws OneWireException may be thrown
	 */
	static void printMemoryBankData(ServletOutputStream out,
		DSPortAdapter adapter, MemoryBank mb)
		throws IOException, OneWireException
	{
		int bankSize = mb.getSize();
		// Columns per row are capped at BYTES_PER_LINE, so a bank of 8 bytes gets 8 columns.
		int colSize = bankSize < BYTES_PER_LINE ? bankSize : BYTES_PER_LINE;

		// Use a table to display the contents
		out.print("<p><em>NOTE:</em> The following data was not verified "
			+ "with a CRC, so may or may not be what is on "
			+ "the 1-Wire device."
			+ "<br /><em>NOTE:</em> Depending on bank size, the data "
			+ "may take some time to read.</p>"
			+ "<div style=\"font-family: monospace; font-size: smaller\">"
			+ "<table frame=\"void\" rules=\"groups\">"
			+ "<colgroup span=\"1\" /><colgroup span=\"");
		out.print(colSize);
		out.print("\" /><thead><tr align=\"right\"><th>Address</th>");

		// Each of the first MAX_COLUMNS headers is a zero followed by one digit, so MAX_COLUMNS
		// must not exceed 16 or HEX_DIGITS is indexed past its end. With 32 bytes per line,
		// headers run 00 to 0f here and 10 to 1f below.
		int cc = colSize < MAX_COLUMNS ? colSize : MAX_COLUMNS;
		for (int ii = 0; ii < cc; ii++) {
			out.print("<th>");
			out.write('0');
			out.write(HEX_DIGITS[ii]);
			out.print("</th>");
		}
		// Two digits from HEX_DIGITS cover column indices only up to 255, so BYTES_PER_LINE must
		// stay at most 256.
		for (int ii = cc; ii < colSize; ii++) {
			out.print("<th>");
			out.write(HEX_DIGITS[ii >> 4]);
			out.write(HEX_DIGITS[ii & 0x0F]);
			out.print("</th>");
		}

		out.print("</thead><tbody>");

		// The buffer holds the entire bank, so memory use grows with bank size.
		byte[] buf = new byte[bankSize];

		adapter.beginExclusive(true);
		try {
			// Reads the whole bank in one call from offset 0, without continuing a previous read,
			// while the adapter is held exclusively.
			mb.read(0, false, buf, 0, bankSize);
		}
		finally {
			adapter.endExclusive();
		}

		// Needed to print consistent addresses
		int addrExp = bankSize - 1;
		// Clearing the low bits rounds the last byte index down to the start of the last row,
		// which is the largest address a row header shows. The mask works only while
		// BYTES_PER_LINE is a power of two. For a 512-byte bank, 511 becomes 480 (0x1e0).
		addrExp &= ~(BYTES_PER_LINE - 1);
		int addrPxLength = 0;

		// Counts the hex digits beyond the first in that largest row address, and the increment
		// after the loop adds the first one. For 0x1e0 the loop runs twice, giving 3 digits. For a
		// bank of 32 bytes or fewer the address is 0 and the width is 1.
		while ((addrExp >>>= 4) > 0) {
			addrPxLength++;
		}
		addrPxLength++;

		cc = 0;
		for (int ii = 0; ii < bankSize; ii++) {
			if (ii == 0) {
				// Print first address
				out.print("<tr align=\"right\"><th>");
				for (int jj = addrPxLength; --jj>=0;) {
					out.write('0');
				}
				out.print("+</th>");
			}
			else if ((ii & (BYTES_PER_LINE - 1)) == 0) {
				// Print next address
				cc = ii & ~(BYTES_PER_LINE - 1);
				out.print("</tr><tr align=\"right\"><th>");
				for (int jj = addrPxLength; --jj>=0;) {
					// Writes the row address most significant digit first, zero-padded to the
					// common width, shifting four bits per digit. With width 3 and a row start of
					// 0x40, this prints "040".
					out.write(HEX_DIGITS[(cc >> (jj<<2)) & 0xF]);
				}
				out.print("+</th>");
			}

			out.print("<td>");
			// Masking the byte before shifting avoids sign extension of negative values, so 0xA5
			// prints as "a5".
			out.write(HEX_DIGITS[(buf[ii] & 0xF0) >> 4]);
			out.write(HEX_DIGITS[buf[ii] & 0x0F]);
			out.print("</td>");
		}

		out.print("</tr></tbody></table></div>");
	}

	/**
	 * The hexadecimal digits for 0 through F, used to render byte-values.
	 */
	private static final char[] HEX_DIGITS =
	{
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Encodes a value for use as a query string parameter in a link.
	 */
	private static String encodeParam(String value)
		throws IOException
	{
		// Uses UTF-8 form encoding, so a space becomes "+". The encoding exception is an
		// IOException, hence the throws clause.
		return URLEncoder.encode(value, "UTF-8");
	}
}
