/*
 * Reads a 32-byte packet from a 1-Wire device's memory and renders it as an HTML table of network
 * settings, as the device-specific part of the page that the superclass's doGet starts.
 * doContainerGet selects the device while holding the adapter exclusively, reads the packet, and
 * then checks its length, CRC-16 and signature before printing anything. The address fields are
 * printed through printIPv4 and printIPv6. init must have run first, since doContainerGet copies
 * from the fill buffer and compares against the zero buffer that init creates and destroy drops.
 */
package com.elrovio.servlet.example;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.utils.CRC16;
import com.dalsemi.system.ArrayUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetBootInclude
    extends OneWireSensorInclude
{
    private static final byte[] readMemoryBlock = { (byte) 0xF0, 0, 0 };

    private static final byte[] TINI_SIG = { (byte)'T', (byte)'I', (byte)'N', (byte)'I' };

    /**
     * Template for the 32-byte read: dataBlock both sends this buffer and overwrites it with the
     * reply, so each read starts from a fresh copy of all 0xFF bytes.
     */
    private byte ffBlock[];
    /**
     * Used to test whether bytes 14 to 25 of the packet are all zero, which selects the IPv4 form
     * of the TFTP server address.
     */
    private byte twelveZeros[];

    public NetBootInclude()
    {}

    @Override
    public void init()
        throws ServletException
    {
        this.ffBlock = new byte[32];
        ArrayUtils.arrayFill(this.ffBlock, 0, this.ffBlock.length, (byte)0xFF);
        this.twelveZeros = new byte[12];
    }

    @Override
    public void destroy()
    {
        super.destroy();
        this.ffBlock = null;
        this.twelveZeros = null;
    }

    /**
     * Prints a 16-byte IPv6 address as colon-separated hex groups.
     *
     * @param stream    gets the display
     * @param data      the buffer holding the address
     * @param offset    the start of the address in the buffer
     * @throws IOException if an error occurs
     */
    private static void printIPv6(ServletOutputStream stream, byte[] data, int offset)
        throws IOException
    {
        int val;
        for (int i = offset, end = offset + 16; i < end;)
        {
            if (i > offset)
                stream.write(':');
            // Each group is two bytes, big-endian, printed in hex without leading zeros: bytes
            // 0x00 0x0A print as "a", and no run of zero groups is shortened.
            val = (data[i++] & 0xFF) << 8;
            val |= data[i++] & 0xFF;
            stream.print(Integer.toHexString(val));
        }
    }

    private static void printIPv4(ServletOutputStream stream, byte[] data, int offset)
        throws IOException
    {
        int addr;
        // Masking with 0xFF prints byte 0xC0 as 192 rather than -64.
        addr = data[offset++] & 0xFF;
        stream.print(addr);
        stream.write('.');
        addr = data[offset++] & 0xFF;
        stream.print(addr);
        stream.write('.');
        addr = data[offset++] & 0xFF;
        stream.print(addr);
        stream.write('.');
        addr = data[offset] & 0xFF;
        stream.print(addr);
    }

    @Override
    protected void doContainerGet(OneWireContainer sensor, HttpServletRequest request,
                                  HttpServletResponse response, ServletOutputStream stream)
        throws IOException, OneWireException
    {
        byte[] sn = sensor.getAddress();
        DSPortAdapter adapter = sensor.getAdapter();

        byte[] netbootData;
        // We'll do the whole transaction exclusive-mode
        // to prevent data collision from other threads in this context
        adapter.beginExclusive(true);
        try
        {
            // select the device, is it present?
            if (adapter.select(sn) && adapter.isPresent(sn))
            {
                // Sends the three-byte command block before the packet bytes are clocked in.
                adapter.dataBlock(NetBootInclude.readMemoryBlock, 0, 3);

                netbootData = new byte[32];
                System.arraycopy(this.ffBlock, 0, netbootData, 0, 32);
                // Read the packet data
                adapter.dataBlock(netbootData, 0, 32);
            }
            else
            {
                throw new OneWireIOException("Device not found");
            }
        }
        finally
        {
            // Runs in finally, so the adapter is released even when select fails or the device is
            // absent.
            adapter.endExclusive();
        }
        int packetLen = netbootData[0] & 0xFF;
        // The size covers the length byte plus the payload, and the two CRC bytes follow it.
        // Capping it at 30 keeps those CRC bytes at indices 30 and 31 at most, inside the 32-byte
        // buffer; an unwritten 0xFF length gives 256 and is rejected.
        int size = packetLen + 1;
        if (size > 30)
        {
            stream.print("<p>Invalid packet length: "
                       + "The NetBoot device may be uninitialized.</p>");
            return;
        }

        // Extract the CRC16
        int crc16 = ~((netbootData[packetLen + 1] & 0xFF) |
                      ((netbootData[packetLen + 2] & 0xFF) << 8)) & 0xFFFF;
        // The stored CRC is little-endian and inverted, so it is complemented and masked to 16
        // bits before being compared with the CRC of bytes 0 to size-1.
        if (CRC16.compute(netbootData, 0, size) != crc16)
            throw new OneWireIOException("Invalid CRC-16");

        if (packetLen != 29)
        {
            stream.print("<p>Not a NetBoot device: Wrong packet length.</p>");
            return;
        }

        // Check the signature
        if (!ArrayUtils.arrayComp(netbootData, 1, NetBootInclude.TINI_SIG, 0, 4))
        {
            stream.print("<p>Not a NetBoot device: Wrong signature.</p>");
            return;
        }

        // Layout from here: signature at 1-4, IPv4 at 5-8, gateway at 9-12, prefix length at 13,
        // TFTP server at 14-29.
        stream.print("<h2>NetBoot Device</h2><table border=\"0\">");

        stream.print("<tr><td>IPv4 Address:</td><td><strong>");
        // Print the IPv4 address
        printIPv4(stream, netbootData, 5);

        stream.print("</strong></td></tr><tr><td>Gateway:</td><td><strong>");
        // Print the gateway address
        printIPv4(stream, netbootData, 9);

        stream.print("</strong></td></tr><tr><td>Subnet Mask:</td><td><strong>");
        // Convert the prefix length into a netmask with that many leading 1 bits
        int bitmask = 0xFFFFFFFF << (32 - (netbootData[13] & 0xFF));
        // For a prefix of 24, the shift of 8 gives 0xFFFFFF00, which prints as 255.255.255.0.
        stream.print(bitmask >> 24 & 0xFF);
        stream.write('.');
        stream.print(bitmask >> 16 & 0xFF);
        stream.write('.');
        stream.print(bitmask >> 8 & 0xFF);
        stream.write('.');
        stream.print(bitmask & 0xFF);

        // When bytes 14 to 25 are zero, the last four bytes (26-29) are printed as IPv4. Otherwise
        // all sixteen bytes from 14 are printed as IPv6.
        stream.print("</strong></td></tr><tr><td>TFTP Server Address:</td><td><strong>");
        // Compare the next 12 bytes with zero
        if (ArrayUtils.arrayComp(netbootData, 14, this.twelveZeros, 0, 12))
            // IPv4
            printIPv4(stream, netbootData, 14 + 12);
        else
            // IPv6
            printIPv6(stream, netbootData, 14);
        stream.print("</strong></td></tr></table>");
    }
}
