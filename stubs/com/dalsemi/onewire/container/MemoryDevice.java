// Stand-in for the 1-Wire API's container of a memory device of family 09 (OneWireContainer09,
// the DS2502 add-only memory): one OTP memory bank in pages of 32 bytes, holding the bytes of
// the devices file, padded with 0xFF (unwritten) to a whole number of pages. The bank reads
// through MemoryBank.read, and the bus (DSPortAdapter.dataBlock) through readMemory.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

public class MemoryDevice extends OneWireContainer {
    private static final int PAGE = 32;

    private final byte[] memory;

    public MemoryDevice(DSPortAdapter adapter, byte[] address, byte[] data) {
        super(adapter, address);
        // The bank size follows the file data, rounded up to whole pages and at least one page (40
        // bytes give 64, no bytes give 32 of 0xFF), where a real DS2502 has 128 bytes.
        memory = Arrays.copyOf(data, Math.max(1, (data.length + PAGE - 1) / PAGE) * PAGE);
        Arrays.fill(memory, data.length, memory.length, (byte)0xFF);
    }

    public String getName() {
        return "DS2502";
    }

    public String getAlternateNames() {
        return "DS1982";
    }

    public String getDescription() {
        return "Add-only memory (stand-in), in pages of 32 bytes.";
    }

    public Enumeration getMemoryBanks() {
        return Collections.enumeration(Collections.singletonList(new Bank()));
    }

    /**
     * Returns the memory byte at the address, 0xFF past the end.
     */
    public byte readMemory(int address) {
        return (address < memory.length) ? memory[address] : (byte)0xFF;
    }

    private class Bank implements OTPMemoryBank {
        public String getBankDescription() {
            return "Main Memory";
        }

        public int getSize() {
            return memory.length;
        }

        public int getStartPhysicalAddress() {
            return 0;
        }

        public boolean isReadWrite() {
            return false;
        }

        public boolean isWriteOnce() {
            return true;
        }

        public boolean isReadOnly() {
            return false;
        }

        public boolean isGeneralPurposeMemory() {
            return true;
        }

        public boolean isNonVolatile() {
            return true;
        }

        public boolean needsProgramPulse() {
            return true;
        }

        public boolean needsPowerDelivery() {
            return false;
        }

        /**
         * readContinue is ignored, and reads past the bank end give 0xFF, where the real bank
         * throws a OneWireException.
         */
        public void read(int startAddr, boolean readContinue, byte[] readBuf, int offset, int len)
            throws OneWireIOException, OneWireException {
            for (int i = 0; i < len; i++) {
                readBuf[offset + i] = readMemory(startAddr + i);
            }
        }

        public int getNumberPages() {
            return memory.length / PAGE;
        }

        public int getPageLength() {
            return PAGE;
        }

        public int getMaxPacketDataLength() {
            return PAGE - 3;
        }

        public boolean hasPageAutoCRC() {
            return true;
        }

        public boolean hasExtraInfo() {
            return false;
        }

        public int getExtraInfoLength() {
            return 0;
        }

        public String getExtraInfoDescription() {
            return null;
        }

        public boolean canRedirectPage() {
            return true;
        }

        public boolean canLockPage() {
            return true;
        }

        public boolean canLockRedirectPage() {
            return false;
        }
    }
}
