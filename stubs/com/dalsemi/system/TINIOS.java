// Stand-in for the board runtime's TINIOS class: answers from the JVM and the host where there
// is an equivalent, else with a plain fixed value.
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

    /**
     * Returns the CPU code: 400, the DS80C400.
     */
    public static int getCPU() {
        return 400;
    }

    /**
     * Returns the name of the host's shell, from the environment.
     */
    public static String getShellName() {
        String shell = System.getenv("SHELL");
        return (shell == null) ? "sh" : shell.substring(shell.lastIndexOf('/') + 1);
    }

    public static String getShellVersion() {
        return "1.0";
    }

    /**
     * Returns the host's operating system and its version.
     */
    public static String getTINIOSFirmwareVersion() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * Returns the host's architecture.
     */
    public static String getTINIHWVersion() {
        return System.getProperty("os.arch");
    }

    /**
     * The serial number, crystal speed and clock multiplier below are fixed, whatever the host,
     * where the board runtime reports its own hardware.
     */
    public static String getTINISerialNumber() {
        return "0000000000000000";
    }

    /**
     * Returns the crystal's frequency in Hz.
     */
    public static long getCrystalSpeed() {
        return 14745600L;
    }

    public static int getClockMultiplier() {
        return 4;
    }
}
