// Stand-in for the board runtime's TINIClassLoader class. The JVM unloads classes with their
// loader, so there is nothing to do.
package com.dalsemi.system.classloader;

public class TINIClassLoader {
    private TINIClassLoader() { }

    public static void unloadClasses(ClassLoader loader) {
    }
}
