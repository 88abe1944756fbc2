// Stand-in for the 1-Wire API's OTPMemoryBank interface: a one-time-programmable memory bank.
package com.dalsemi.onewire.container;

public interface OTPMemoryBank extends PagedMemoryBank {
    boolean canRedirectPage();

    boolean canLockPage();

    /**
     * Unlike the real interface, this one has no methods to lock or redirect pages.
     */
    boolean canLockRedirectPage();
}
