// Stand-in for the 1-Wire API's OneWireIOException: a failure talking on the 1-Wire bus.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;

public class OneWireIOException extends OneWireException {
    public OneWireIOException(String message) {
        super(message);
    }
}
