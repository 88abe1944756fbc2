// Stand-in for the 1-Wire API's OneWireSensor interface: a device whose state is read and
// written as a whole.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.OneWireIOException;

public interface OneWireSensor {
    byte[] readDevice() throws OneWireIOException, OneWireException;

    void writeDevice(byte[] state) throws OneWireIOException, OneWireException;
}
