// Stand-in for the board runtime's TININet class. This host keeps no mail host of its own;
// the system property mail.host is the setting.
package com.dalsemi.tininet;

public class TININet {
    private TININet() { }

    public static String getMailhost() {
        return null;
    }
}
