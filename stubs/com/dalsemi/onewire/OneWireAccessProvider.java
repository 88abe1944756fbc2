// Stand-in for the 1-Wire API's OneWireAccessProvider: it knows one adapter, the stand-in bus
// (see DSPortAdapter), with the devices of the file named by the system property
// onewire.devices.
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

import java.util.Collections;
import java.util.Enumeration;

public class OneWireAccessProvider {
    private static DSPortAdapter adapter;

    private OneWireAccessProvider() { }

    private static synchronized DSPortAdapter adapter() {
        if (adapter == null) {
            adapter = new DSPortAdapter(System.getProperty("onewire.devices"));
        }
        return adapter;
    }

    public static Enumeration enumerateAllAdapters() {
        return Collections.enumeration(Collections.singletonList(adapter()));
    }

    /**
     * Returns the adapter with its port selected.
     */
    public static DSPortAdapter getAdapter(String adapterName, String portName)
        throws OneWireException {
        DSPortAdapter a = adapter();
        if (!a.getAdapterName().equals(adapterName)) {
            throw new OneWireException("Adapter \"" + adapterName + "\" not found");
        }
        a.selectPort(portName);
        return a;
    }
}
