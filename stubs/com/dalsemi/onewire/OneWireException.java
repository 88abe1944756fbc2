// Stand-in for the 1-Wire API's OneWireException: a 1-Wire failure.
package com.dalsemi.onewire;

public class OneWireException extends Exception {
    public OneWireException(String message) {
        super(message);
    }
}
