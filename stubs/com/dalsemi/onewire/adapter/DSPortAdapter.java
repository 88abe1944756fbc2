// Stand-in for the 1-Wire API's DSPortAdapter, the 1-Wire port adapter, which is a device.
// This one is a bus in memory on one port, "serial1", holding the devices that a file lists
// (the file named by the system property onewire.devices; no devices when it is unset).
// A line a device: its address in 16 hex digits, family code last, as getAddressAsString
// prints it, then its value: for the families 10, 22 and 28 (thermometers) a temperature in
// degrees C, else its memory in hex (spaces allowed). Family 09 is a memory device (one OTP
// memory bank); other families are plain devices. Blank lines and lines starting with '#'
// are skipped.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.MemoryDevice;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.TemperatureDevice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class DSPortAdapter {
    public static final int SPEED_REGULAR = 0;
    public static final int SPEED_OVERDRIVE = 1;
    public static final int SPEED_FLEX = 2;
    public static final int SPEED_HYPERDRIVE = 3;

    private static final String PORT = "serial1";

    private final List<OneWireContainer> devices = new ArrayList<>();
    private final ReentrantLock exclusive = new ReentrantLock();
    /** The next device of a search. */
    private int searchIndex;
    /** The device that select picked, and the bytes sent to it since. */
    private OneWireContainer selected;
    private int sent;
    private int command;
    private int memoryAddress;

    /**
     * Makes the bus with the devices of the file, or none when the file name is null.
     */
    public DSPortAdapter(String devicesFile) {
        if (devicesFile == null) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(devicesFile));
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot read the 1-Wire devices file " + devicesFile, e);
        }
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            byte[] address = parseAddress(parts[0]);
            String value = (parts.length > 1) ? parts[1] : "";
            if (address == null) {
                throw new IllegalArgumentException("Bad 1-Wire address in " + devicesFile + ": " + line);
            }
            switch (address[0]) {
                case 0x10: case 0x22: case 0x28:
                    devices.add(new TemperatureDevice(this, address, Double.parseDouble(value)));
                    break;
                case 0x09:
                    devices.add(new MemoryDevice(this, address, parseHex(value.replaceAll("\\s", ""))));
                    break;
                default:
                    devices.add(new OneWireContainer(this, address));
            }
        }
    }

    /**
     * Returns the 8 address bytes of 16 hex digits (last byte first), or null.
     */
    private static byte[] parseAddress(String s) {
        if (s.length() != 16 || !s.matches("[0-9A-Fa-f]+")) {
            return null;
        }
        byte[] hex = parseHex(s);
        byte[] address = new byte[8];
        for (int i = 0; i < 8; i++) {
            address[i] = hex[7 - i];
        }
        return address;
    }

    private static byte[] parseHex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private OneWireContainer find(byte[] address) {
        for (OneWireContainer d : devices) {
            if (Arrays.equals(d.getAddress(), address)) {
                return d;
            }
        }
        return null;
    }

    public String getAdapterName() {
        return "TINIExternalAdapter";
    }

    public Enumeration getPortNames() {
        return Collections.enumeration(Collections.singletonList(PORT));
    }

    public String getClassVersion() {
        return "1.0";
    }

    public String getPortTypeDescription() {
        return "stand-in bus (devices from the onewire.devices file)";
    }

    /**
     * From here to canHyperdrive this stub gives fixed answers and never touches a bus, where the
     * real adapter reports what its hardware can do.
     */
    public String getAdapterAddress() throws OneWireIOException, OneWireException {
        return "<not available>";
    }

    public String getAdapterVersion() throws OneWireIOException, OneWireException {
        return "stand-in 1.0";
    }

    public boolean canDeliverPower() throws OneWireIOException, OneWireException {
        return true;
    }

    public boolean canDeliverSmartPower() throws OneWireIOException, OneWireException {
        return false;
    }

    public boolean canProgram() throws OneWireIOException, OneWireException {
        return false;
    }

    public boolean canBreak() throws OneWireIOException, OneWireException {
        return true;
    }

    public boolean canFlex() throws OneWireIOException, OneWireException {
        return false;
    }

    public boolean canOverdrive() throws OneWireIOException, OneWireException {
        return true;
    }

    public boolean canHyperdrive() throws OneWireIOException, OneWireException {
        return false;
    }

    /**
     * Selects the port; OneWireException for a port that is not there.
     */
    public boolean selectPort(String portName) throws OneWireIOException, OneWireException {
        if (!PORT.equals(portName)) {
            throw new OneWireException("Port \"" + portName + "\" not found");
        }
        return true;
    }

    /**
     * Does nothing in this stub, where the real adapter releases the port it holds.
     */
    public void freePort() throws OneWireException {
    }

    /**
     * Takes the bus for this thread, waiting for it when blocking; may be nested.
     */
    public boolean beginExclusive(boolean blocking) throws OneWireException {
        if (blocking) {
            exclusive.lock();
            return true;
        }
        return exclusive.tryLock();
    }

    public void endExclusive() {
        if (exclusive.isHeldByCurrentThread()) {
            exclusive.unlock();
        }
    }

    /**
     * Empty, like targetAllFamilies: a search here always walks every listed device in file order,
     * so the real adapter's search filters have nothing to set.
     */
    public void setSearchAllDevices() {
    }

    public void targetAllFamilies() {
    }

    /**
     * The speed is ignored here, while the real adapter switches the bus to it.
     */
    public void setSpeed(int speed) throws OneWireIOException, OneWireException {
    }

    public OneWireContainer getFirstDeviceContainer() throws OneWireIOException, OneWireException {
        searchIndex = 0;
        return getNextDeviceContainer();
    }

    public OneWireContainer getNextDeviceContainer() throws OneWireIOException, OneWireException {
        return (searchIndex < devices.size()) ? devices.get(searchIndex++) : null;
    }

    /**
     * Returns the device with the address (16 hex digits) on the bus, or a plain container for
     * an address that is not on the bus; null when the address is not 16 hex digits.
     */
    public OneWireContainer getDeviceContainer(String address) {
        byte[] a = parseAddress(address);
        if (a == null) {
            return null;
        }
        OneWireContainer d = find(a);
        return (d != null) ? d : new OneWireContainer(this, a);
    }

    /**
     * Looks the address up in the device list instead of searching the bus as the real adapter
     * does.
     */
    public boolean isPresent(byte[] address) throws OneWireIOException, OneWireException {
        return find(address) != null;
    }

    /**
     * Selects the device with the address; true when it is on the bus.
     */
    public boolean select(byte[] address) throws OneWireIOException, OneWireException {
        selected = find(address);
        sent = 0;
        return selected != null;
    }

    /**
     * Sends the bytes to the selected device and puts its answer in their place. The device
     * takes a command byte; after the read-memory command 0xF0 and a two-byte address (low
     * byte first), a memory device answers with its memory from that address (0xFF past its
     * end). Bytes the device does not answer come back as sent.
     */
    public void dataBlock(byte[] data, int off, int len) throws OneWireIOException, OneWireException {
        if (selected == null) {
            throw new OneWireIOException("No device selected");
        }
        for (int i = off; i < off + len; i++, sent++) {
            if (sent == 0) {
                command = data[i] & 0xFF;
            }
            else if (sent == 1) {
                memoryAddress = data[i] & 0xFF;
            }
            else if (sent == 2) {
                memoryAddress |= (data[i] & 0xFF) << 8;
            }
            else if (command == 0xF0 && selected instanceof MemoryDevice) {
                data[i] = ((MemoryDevice)selected).readMemory(memoryAddress++);
            }
        }
    }
}
