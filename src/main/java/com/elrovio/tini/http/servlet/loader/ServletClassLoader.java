package com.elrovio.tini.http.servlet.loader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Loads a servlet and all its dependencies from the file system.
 */
public class ServletClassLoader extends ClassLoader
{
    /**
     * Directories to search, separated by colons; null means no file can be found and only system
     * classes load.
     */
    private String classPath;
    /**
     * Set by the first successful lookup or by loadServletClass with setServletClass true, and
     * returned for every later lookup.
     */
    private Class servletClass;

    /**
     * Creates a servlet class loader.
     * @param classPath the class path with colon separators
     */
    public ServletClassLoader(String classPath)
    {
        this.classPath = classPath;
    }

    /**
     * Gets the file for the given class name.
     * @param className the fully qualified class name
     */
    public File getClassFile(String className)
    {
        // Without a class path no file is ever found, so loadClass throws ClassNotFoundException
        // for any non-system class.
        if (classPath == null) {
            return null;
        }
        // Convert class name to path
        String classFileName = className.replace('.', '/') + ".class";
        File file = null;

        // Find the file on the class path
        StringTokenizer strtok = new StringTokenizer(classPath, ":");
        while (strtok.hasMoreElements()) {
            // StringTokenizer skips empty tokens, so "a::b" searches only a and b.
            String dir = strtok.nextToken();
            file = new File(dir, classFileName);
            // See if the file exists
            if (file.isFile() && file.canRead()) {
                // The first readable match wins, so earlier class path entries take precedence.
                break;
            }
            // Reset so that, when no entry matches, the loop ends with null rather than the last
            // candidate.
            file = null;
        }
        return file;
    }

    /**
     * Finds the servlet class.
     */
    public Class findServletClass(String className) throws ClassNotFoundException
    {
        if (servletClass == null) {
            // Once set, the cached class is returned whatever className is passed.
            servletClass = findLoadedClass(className);
            if (servletClass == null) {
                servletClass = findSystemClass(className);
            }
        }
        return servletClass;
    }

    /**
     * Loads a servlet class from a file. Use findServletClass() to find
     * the servlet class.
     * @param file the class file
     * @param className the full name of the class
     * @param setServletClass set to <code>true</code> to set the servlet
     * class for later finding
     * @return the loaded class, never null
     * @exception ClassNotFoundException the class could not be loaded
     */
    public Class loadServletClass(File file, String className,
                                  boolean setServletClass)
        throws ClassNotFoundException
    {
        // Try once more to find the class in the system
        Class clazz;
        try {
            // A class visible to the system loader is always taken from there and never defined
            // from the file.
            clazz = findSystemClass(className);
        } catch (ClassNotFoundException e) {
            clazz = readClassFile(file, className);
        }

        resolveClass(clazz);

        // Valid class found
        if (setServletClass) {
            servletClass = clazz;
        }
        return clazz; // Note that this class may not be a servlet
    }

    private Class readClassFile(File file,
                                String className) throws ClassNotFoundException
    {
        try {
            // Load the class data
            FileInputStream fis = new FileInputStream(file);
            // A read may return fewer bytes than asked, so this loops until the buffer is full:
            // size 1000, first read 600, next read starts at offset 600 for the remaining 400.
            int size = (int)file.length();
            int remain = size;
            byte[] clData = new byte[size];
            try {
                while (remain > 0) {
                    int result = fis.read(clData, size - remain, remain);
                    if (result < 0)
                        throw new EOFException("Unexpected EOF");
                    remain -= result;
                }
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            return defineClass(className, clData, 0, clData.length);
        } catch (IOException e) {
            // I/O and format errors both surface as ClassNotFoundException, so callers handle one
            // exception type.
            throw new ClassNotFoundException("Read class error on " +
                                             className + ": " + e.getMessage());
        } catch (ClassFormatError e) {
            throw new ClassNotFoundException("Class format error on " +
                                             className + ": " + e.getMessage());
        }
    }

    /**
     * Attempts to load a class from the class path. This is called by
     * functions like Class.forName().
     * @param className the name of the class to load
     * @param resolveIt <code>true</code> to resolve the class
     * @return the class
     * @exception ClassNotFoundException the class was not found
     */
    protected synchronized Class loadClass(String className,
                                           boolean resolveIt)
        throws ClassNotFoundException
    {
        // A loader may define a name only once, so classes it already defined are reused.
        Class clazz = findLoadedClass(className);

        if (clazz == null) {
            try {
                // See if it can be found in the system
                clazz = findSystemClass(className);
            } catch (ClassNotFoundException e) {
                // The class path is searched only after the system lookup fails.
                File file = getClassFile(className);
                if (file == null) {
                    throw new ClassNotFoundException(className);
                }
                clazz = readClassFile(file, className);
            }
        }
        if (resolveIt) {
            resolveClass(clazz);
        }
        return clazz;
    }
}
