// Stand-in for the 1-Wire API's MemoryBank interface: a device's memory bank.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.OneWireIOException;

public interface MemoryBank {
    String getBankDescription();

    int getSize();

    int getStartPhysicalAddress();

    boolean isReadWrite();

    boolean isWriteOnce();

    boolean isReadOnly();

    boolean isGeneralPurposeMemory();

    boolean isNonVolatile();

    boolean needsProgramPulse();

    boolean needsPowerDelivery();

    /**
     * Unlike the real MemoryBank, this one has no write method.
     */
    void read(int startAddr, boolean readContinue, byte[] readBuf, int offset, int len)
        throws OneWireIOException, OneWireException;
}
