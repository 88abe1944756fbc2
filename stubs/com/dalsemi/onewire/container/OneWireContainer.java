// Stand-in for the 1-Wire API's OneWireContainer, a 1-Wire device: here a device of a family
// that the stand-in bus does not model (it has no memory banks), and the base of those it does.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;

import java.util.Collections;
import java.util.Enumeration;

public class OneWireContainer {
    private final DSPortAdapter adapter;
    private final byte[] address;

    /**
     * @param address the 8 address bytes, the family code first
     */
    public OneWireContainer(DSPortAdapter adapter, byte[] address) {
        this.adapter = adapter;
        this.address = address;
    }

    public DSPortAdapter getAdapter() {
        return adapter;
    }

    public byte[] getAddress() {
        return address;
    }

    /**
     * Returns the address in hex, last byte first, so the family code ends it.
     */
    public String getAddressAsString() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 7; i >= 0; i--) {
            sb.append(String.format("%02X", address[i] & 0xFF));
        }
        return sb.toString();
    }

    public String getName() {
        return String.format("Family %02X", address[0] & 0xFF);
    }

    public String getAlternateNames() {
        return "";
    }

    public String getDescription() {
        return "A 1-Wire device of a family that the stand-in bus does not model.";
    }

    public int getMaxSpeed() {
        return DSPortAdapter.SPEED_REGULAR;
    }

    public Enumeration getMemoryBanks() {
        return Collections.emptyEnumeration();
    }

    public boolean isPresent() throws OneWireIOException, OneWireException {
        return adapter.isPresent(address);
    }
}
