// Stand-in for the 1-Wire API's PagedMemoryBank interface: a memory bank in pages.
package com.dalsemi.onewire.container;

public interface PagedMemoryBank extends MemoryBank {
    int getNumberPages();

    int getPageLength();

    int getMaxPacketDataLength();

    boolean hasPageAutoCRC();

    boolean hasExtraInfo();

    int getExtraInfoLength();

    /**
     * Unlike the real interface, this one has no page or packet read and write methods.
     */
    String getExtraInfoDescription();
}
