/*
 * Stand-in for the Siemens phone file API com.siemens.mp.io.File, which no registry serves. It is
 * not the device's code: a small working replacement written from the calls in FileStore, over a
 * folder of this machine. "0:/x" is the file x in the folder named by the system property
 * siemens.root (default "siemens" in the working folder). Compiled against, never packed into the
 * MIDlet's jar.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {

    private final Hashtable handles = new Hashtable();

    private int nextHandle = 1;

    private static java.io.File map(String name) throws IOException {
        if (!name.startsWith("0:")) {
            throw new IOException("No such drive: " + name);
        }
        java.io.File root = new java.io.File(System.getProperty("siemens.root", "siemens"));
        root.mkdirs();
        return new java.io.File(root, name.substring(2));
    }

    private RandomAccessFile handle(int h) throws IOException {
        RandomAccessFile f = (RandomAccessFile) handles.get(new Integer(h));
        if (f == null) {
            throw new IOException("Bad handle " + h);
        }
        return f;
    }

    /** Opens for reading and writing, creating the file if it is missing. */
    public int open(String name) throws IOException {
        handles.put(new Integer(nextHandle), new RandomAccessFile(map(name), "rw"));
        return nextHandle++;
    }

    public int close(int h) throws IOException {
        handle(h).close();
        handles.remove(new Integer(h));
        return 0;
    }

    public int length(int h) throws IOException {
        return (int) handle(h).length();
    }

    public int read(int h, byte[] b, int off, int len) throws IOException {
        return handle(h).read(b, off, len);
    }

    public int write(int h, byte[] b, int off, int len) throws IOException {
        handle(h).write(b, off, len);
        return len;
    }

    /** 1 if the file or folder exists, else 0. */
    public static int exists(String name) throws IOException {
        return map(name).exists() ? 1 : 0;
    }

    /** Names in the folder, or null when it is not one. */
    public static String[] list(String name) throws IOException {
        return map(name).list();
    }

    public static boolean isDirectory(String name) throws IOException {
        return map(name).isDirectory();
    }

    public static int delete(String name) throws IOException {
        if (!map(name).delete()) {
            throw new IOException("Can't delete " + name);
        }
        return 0;
    }
}
