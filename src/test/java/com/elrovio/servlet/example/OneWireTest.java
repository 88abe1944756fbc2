/*
 * Writes a devices file and a servlet config into a temporary directory, launches one server with
 * both for the whole class, and checks the 1-Wire pages against that file. Each DEVICES line is a
 * 16-hex-digit address, optionally followed by a reading or by memory contents in hex, and every
 * expected value in the tests follows from those lines. The HTML explorer reports problems inside
 * ordinary 200 pages, while the XML service answers them with 404 and an error element.
 */
package com.elrovio.servlet.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrovio.tini.http.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 1-Wire examples, through the README start with a devices file of the test's own: the
 * explorer, the temperature and NetBoot includes and the XML service, then the rules they rest on.
 */
public class OneWireTest
{
    /** The NetBoot record 192.168.1.100, gateway 192.168.1.1, /24, TFTP server 192.168.1.2. */
    private static final String RECORD =
        "1D54494E49C0A80164C0A8010118000000000000000000000000C0A80102";

    private static final String DEVICES = "0100000000000028 25.7\n"
        + "0200000000000010 -0.3\n"
        + "0300000000000109 " + RECORD + "5BC7\n"
        // TFTP server 2001:db8::1, prefix 16
        + "0400000000000109 1D54494E490A0000050A0000011020010DB8000000000000000000000001F064\n"
        // length 10, signature "TINY", a CRC of zero, blank
        + "0500000000000109 0A54494E490000000000009A58\n"
        + "0600000000000109 1D54494E5900000000000000000000000000000000000000000000000000B263\n"
        + "0700000000000109 " + RECORD + "0000\n"
        + "0800000000000109\n"
        + "0900000000000109 " + "A5".repeat(33) + "\n"
        + "0A00000000000109 " + "00".repeat(300) + "\n"
        + "0B0000000000001D\n"
        + "0C0000000000001F\n"
        + "0D00000000000020\n";

    private static final String ADAPTER = "?adapter=TINIExternalAdapter&port=serial1";

    private static TestServer s;

    @BeforeClass
    public static void launch() throws Exception
    {
        File dir = Files.createTempDirectory("onewire").toFile();
        File devices = new File(dir, "devices.txt");
        Files.writeString(devices.toPath(), DEVICES);
        // The shipped servlets and a second explorer for the family-code lookup
        File servlets = new File(dir, "servlets.props");
        // The appended text starts with a newline so the first added entry sits on its own line
        // even if the shipped file does not end with one.
        Files.writeString(servlets.toPath(), Files.readString(new File("conf/servlets.props").toPath())
            + "\nonewire2.mapping=/onewire2\n"
            + "onewire2.class=com.elrovio.servlet.example.OneWireServlet\n"
            + "onewire2.initParams=familyCode1D=netboot,familyCode1f=temperature\n");
        // The port is picked before launch because it goes both into the props file and to launch.
        int port = TestServer.freePort();
        File props = new File(dir, "webserver.props");
        Files.writeString(props.toPath(), "server.port=" + port + "\nserver.rootDir="
            + new File("htdocs").getAbsolutePath() + "\nserver.mimeTypesFile="
            + new File("conf/mime.props").getAbsolutePath() + "\nservlet.propsFile=" + servlets + "\n");
        // The devices file reaches the server as the onewire.devices system property.
        s = TestServer.launch(dir, port, props.getPath(), "-Donewire.devices=" + devices);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s.stop();
    }

    private static String page(String path) throws Exception
    {
        TestServer.Response r = s.get(path);
        // The response itself is the failure message, so an unexpected status shows what actually
        // came back.
        assertEquals(r.toString(), 200, r.status);
        return r.body;
    }

    private static String device(String address, String more) throws Exception
    {
        return page("/onewire" + ADAPTER + "&device=" + address + more);
    }

    @Test
    public void explorer() throws Exception
    {
        assertTrue(page("/onewire").contains("<strong>TINIExternalAdapter</strong>. Available ports: "
            + "<a href=\"/onewire?adapter=TINIExternalAdapter&amp;port=serial1\">serial1</a>.</dt>"));
        String body = page("/onewire" + ADAPTER);
        assertTrue(body, body.contains("<p>Found <strong>13</strong> 1-Wire devices.</p>"));
        assertTrue(body, body.contains("<a href=\"/onewire?adapter=TINIExternalAdapter&amp;port=serial1"
            + "&amp;device=0100000000000028\">0100000000000028</a> &mdash; DS18B20</dt>"));
        assertTrue(body, body.contains("<strong>0D00000000000020</strong> &mdash; Family 20</dt>"));
        // doBanks=1 lists the device's memory banks, each linked by its index; this device has one
        // bank, 0, of 32 bytes.
        body = device("0300000000000109", "&doBanks=1");
        assertTrue(body, body.contains("&amp;device=0300000000000109&amp;bank=0\">Main Memory</a>"));
        assertTrue(body, body.contains("<em>Pages</em> 1 page of 32 bytes"));
        body = device("0300000000000109", "&bank=0");
        // Row labels are as wide as the hex offset of the last row: 32 bytes fit one row, so the
        // label is "0+", while the 33- and 300-byte devices below need two and three digits.
        assertTrue(body, body.contains("<tbody><tr align=\"right\"><th>0+</th><td>1d</td><td>54</td>"));
        assertTrue(body, body.contains("<td>5b</td><td>c7</td></tr></tbody>"));
        assertTrue(device("0300000000000109", "&bank=1").contains("Memory bank not found on this device."));
        // This address is well formed but not in the devices file.
        assertTrue(device("0E00000000000028", "").contains("Device not found on this adapter."));
        assertTrue(page("/onewire?adapter=None&port=serial1").contains("Adapter not found on port"));
        assertTrue(page("/onewire?adapter=TINIExternalAdapter&port=COM9")
            .contains("Message: <strong>Port \"COM9\" not found</strong>"));
    }

    @Test
    public void temperatureInclude() throws Exception
    {
        String body = device("0100000000000028", "");
        // The file says 25.7 with option 3, 0.0625 degrees, selected, and 25.6875 is the largest
        // multiple of 0.0625 not above 25.7.
        assertTrue(body, body.contains("<big>25.6875&deg;C</big>"));
        assertTrue(body, body.contains("<option value=\"3\" selected=\"selected\">0.0625&deg;C</option>"));
        assertTrue(body, body.contains("Max. temperature:</td><td align=\"right\"><strong>125.0&deg;C"));
        assertTrue(body, body.contains("Alarm high:</td><td align=\"right\"><strong>30.0&deg;C"));
        // Content-Length 12 is the length of "resolution=0"; the reply shows the coarser 25.5, and
        // the GET after it shows the same with option 0 selected, so the setting persists.
        TestServer.Response r = s.request("POST /onewire" + ADAPTER + "&device=0100000000000028 HTTP/1.0\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 12\r\n\r\nresolution=0");
        assertTrue(r.body, r.body.contains("<big>25.5&deg;C</big>"));
        body = device("0100000000000028", "");
        assertTrue(body, body.contains("<big>25.5&deg;C</big>"));
        assertTrue(body, body.contains("<option value=\"0\" selected=\"selected\">"));
        // A quote in the path stays inside the form's action
        body = page("/onewire;v=\"1\"" + ADAPTER + "&device=0100000000000028");
        // The quote is percent-encoded so it cannot close the action attribute.
        assertTrue(body, body.contains("<form action=\"/onewire;v=%221%22?adapter="));
    }

    @Test
    public void netBootInclude() throws Exception
    {
        String body = device("0300000000000109", "");
        assertTrue(body, body.contains("<h2>NetBoot Device</h2><table border=\"0\">"
            + "<tr><td>IPv4 Address:</td><td><strong>192.168.1.100</strong></td></tr>"
            + "<tr><td>Gateway:</td><td><strong>192.168.1.1</strong></td></tr>"
            + "<tr><td>Subnet Mask:</td><td><strong>255.255.255.0</strong></td></tr>"
            + "<tr><td>TFTP Server Address:</td><td><strong>192.168.1.2</strong></td></tr></table>"));
    }

    @Test
    public void xmlService() throws Exception
    {
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
        // The service lists one level per missing parameter: adapters with none, ports once an
        // adapter is given, devices with adapter and port, and a single value once a device is
        // named.
        assertEquals(xml + "<list type=\"adapter\"><item>TINIExternalAdapter</item></list>",
            page("/fastonewire"));
        assertEquals(xml + "<list type=\"port\"><item>serial1</item></list>",
            page("/fastonewire?adapter=TINIExternalAdapter"));
        assertTrue(page("/fastonewire" + ADAPTER).startsWith(xml
            + "<list type=\"device\"><item>0100000000000028</item><item>0200000000000010</item>"));
        // The -0.3 in the file reads as -0.3125, the multiple of 0.0625 at or below it.
        assertEquals(xml + "<value>-0.3125</value>", page("/fastonewire" + ADAPTER + "&device=0200000000000010"));
        // A device without a temperature gets a message with status 200, unlike the 404 errors
        // below.
        assertEquals(xml + "<message>Unsupported device.</message>",
            page("/fastonewire" + ADAPTER + "&device=0300000000000109"));
        String[][] errors = {
            { "?adapter=None", "Adapter not found." },
            { ADAPTER + "&device=28", "Invalid device address." },
            { ADAPTER + "&device=0E00000000000028", "Device not found." } };
        for (String[] e : errors)
        {
            TestServer.Response r = s.get("/fastonewire" + e[0]);
            assertEquals(404, r.status);
            assertEquals(xml + "<error>" + e[1] + "</error>", r.body);
        }
    }

    @Test
    public void netBootRecordChecks() throws Exception
    {
        String body = device("0400000000000109", "");
        assertTrue(body, body.contains("<strong>255.255.0.0</strong>"));
        assertTrue(body, body.contains("<strong>2001:db8:0:0:0:0:0:1</strong>"));
        // Each damaged record is rejected with its own message, and 08, which has no data, fails
        // on length before any other check.
        assertTrue(device("0500000000000109", "").contains("<p>Not a NetBoot device: Wrong packet length.</p>"));
        assertTrue(device("0600000000000109", "").contains("<p>Not a NetBoot device: Wrong signature.</p>"));
        assertTrue(device("0700000000000109", "")
            .contains("<strong>com.dalsemi.onewire.adapter.OneWireIOException: Invalid CRC-16</strong>"));
        assertTrue(device("0800000000000109", "").contains("<p>Invalid packet length: "));
    }

    @Test
    public void memoryTableLayout() throws Exception
    {
        // 33 bytes need two rows of 32: row 00+ is full and row 20+ holds one a5, with the rest of
        // that row expected as ff.
        String body = device("0900000000000109", "&bank=0");
        StringBuilder head = new StringBuilder("<colgroup span=\"32\" /><thead><tr align=\"right\"><th>Address</th>");
        for (int i = 0; i < 32; i++)
            head.append(String.format("<th>%02x</th>", i));
        assertTrue(body, body.contains(head + "</thead><tbody><tr align=\"right\"><th>00+</th><td>a5</td>"));
        assertTrue(body, body.contains("<td>a5</td></tr><tr align=\"right\"><th>20+</th><td>a5</td><td>ff</td>"));
        body = device("0A00000000000109", "&bank=0");
        // 300 bytes make ten rows, 000+ to 120+ in steps of 0x20; 300 is 0x12c, so no row starts
        // at 140.
        assertTrue(body, body.contains("<th>000+</th>"));
        assertTrue(body, body.contains("<th>0a0+</th>"));
        assertTrue(body, body.contains("<th>120+</th>"));
        assertFalse(body, body.contains("<th>140+</th>"));
    }

    @Test
    public void familyCodeLookup() throws Exception
    {
        String body = page("/onewire2" + ADAPTER);
        // familyCode1D found on the upper-case retry, familyCode1f at once, none for family 20
        assertTrue(body, body.contains("&amp;device=0B0000000000001D\">0B0000000000001D</a>"));
        // onewire2 is the second explorer added at launch, with family-code init params.
        assertTrue(body, body.contains("&amp;device=0C0000000000001F\">0C0000000000001F</a>"));
        assertTrue(body, body.contains("<strong>0D00000000000020</strong>"));
        body = page("/onewire2" + ADAPTER + "&device=0B0000000000001D");
        // 0B resolves to the NetBoot include, which finds no data; 0C resolves to the temperature
        // include; 0D, family 20, has no entry and its page reports no memory banks.
        assertTrue(body, body.contains("<h2>0B0000000000001D</h2><p>Invalid packet length: "));
        body = page("/onewire2" + ADAPTER + "&device=0C0000000000001F");
        assertTrue(body, body.contains("<h2>0C0000000000001F</h2><hr />"));
        body = page("/onewire2" + ADAPTER + "&device=0D00000000000020");
        assertTrue(body, body.contains("<p>No memory banks found.</p>"));
    }
}
