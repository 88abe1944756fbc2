// Stand-in for the board runtime's TINIOS class: answers from the JVM and the host.
package com.dalsemi.system;

import java.lang.management.ManagementFactory;
import java.util.TimeZone;

public class TINIOS {
    private TINIOS() { }

    /**
     * Returns the milliseconds since the JVM started.
     */
    public static long uptimeMillis() {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    /**
     * Returns the id of the JVM's default time zone.
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the name of the user running the JVM.
     */
    public static String getCurrentUserName() {
        return System.getProperty("user.name");
    }
}
