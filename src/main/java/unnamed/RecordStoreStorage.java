/*
 * Implements the StorageBase file calls on MIDP record stores: each path has its own store, named
 * by the decimal text of path.hashCode(), whose record 1 holds the content, while RecordNames maps
 * the hash back to the path. open returns an integer handle bound to a Handle in a table; read,
 * write and size look it up, and close commits or releases it. Written bytes reach the store only
 * at close, and failures surface as IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Подкласс StorageBase для работы с RecordStore.
 */

public class RecordStoreStorage extends StorageBase {

    /**
     * Per-handle state: input is set only in read mode, output only in write mode.
     */
    private static class Handle {

        public ByteArrayInputStream input;

        public ByteArrayOutputStream output;

        public int mode;

        public RecordStore store;

    }
    /** Хранит описатели файлов в виде объектов класса Handle */
    public Hashtable handles;

    /** Число, используемое при назначении новых описателей */
    public int nextHandle;

    /**
     * Handles start at 1 and grow by one per successful open, so none is ever reused.
     */
    public RecordStoreStorage() {
        handles = new Hashtable();
        nextHandle = 1;
    }

    // mode: 1 - чтение, 2 - запись
    public final int open(String path, int mode) throws IOException {

        try {
            Handle hnd = new Handle();
            hnd.input = null;
            hnd.output = null;
            hnd.mode = mode;

            if (mode == 1) {
                // A path exists only if RecordNames knows its hash; the store is then opened
                // without creating it.
                if (RecordNames.getName(path.hashCode()) == null) {
                    throw new IOException("Файл не найден");
                }
                hnd.store = RecordStore.openRecordStore("" + path.hashCode(), false);
                try {
                    // Record 1 is loaded whole into memory; if that fails the store is closed
                    // before the error is rethrown.
                    hnd.input = new ByteArrayInputStream(hnd.store.getRecord(1));
                } catch (Exception e) {
                    hnd.store.closeRecordStore();
                    throw e;
                }
            } else if (mode == 2) {
                if (RecordNames.getName(path.hashCode()) == null) {
                    RecordNames.register(path);
                }
                hnd.store = RecordStore.openRecordStore("" + path.hashCode(), true);
                hnd.output = new ByteArrayOutputStream();
            } else {
                throw new IOException("Неизвестный режим");
            }
            handles.put(new Integer(nextHandle), hnd);
            nextHandle++;
            return nextHandle - 1;
        } catch (Exception e) {
            e.printStackTrace();
            // Non-IO exceptions, such as record store errors, are wrapped in an IOException
            // carrying their toString.
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public final void close(int h) throws IOException {
        try {
            Integer k = new Integer(h);
            Handle hnd = (Handle) handles.get(k);
            if (hnd == null) {
                throw new IOException("Файл не открыт");
            }
            // The handle leaves the table before anything is closed, so even a failed close makes
            // it unusable.
            handles.remove(k);
            if (hnd.mode == 1) {
                hnd.input.close();
                hnd.input = null;
                hnd.store.closeRecordStore();
            } else if (hnd.mode == 2) {
                byte[] src = hnd.output.toByteArray();
                try {
                    // An empty store gets the buffer as a new record, otherwise record 1 is
                    // replaced, so each write session overwrites the earlier content; the store is
                    // closed either way.
                    if (hnd.store.getNumRecords() < 1) {
                        hnd.store.addRecord(src, 0, src.length);
                    } else {
                        hnd.store.setRecord(1, src, 0, src.length);
                    }
                } finally {
                    hnd.store.closeRecordStore();
                }
            }
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }

    }

    public final int size(int h) throws IOException {
        try {
            Integer k = new Integer(h);
            Handle hnd = (Handle) handles.get(k);
            if (hnd == null) {
                throw new IOException("Файл не открыт");
            }
            // Reports the size of stored record 1, not bytes still buffered by a write handle.
            return hnd.store.getRecordSize(1);
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public final int read(int h, byte[] result, int ofs, int len) throws IOException {
        try {
            Integer k = new Integer(h);
            Handle hnd = (Handle) handles.get(k);
            if (hnd == null) {
                throw new IOException("Файл не открыт");
            }
            return hnd.input.read(result, ofs, len);
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public final void write(int h, byte[] b, int start, int num) throws IOException {
        try {
            Integer k = new Integer(h);
            Handle hnd = (Handle) handles.get(k);
            if (hnd == null) {
                throw new IOException("Файл не открыт");
            }
            hnd.output.write(b, start, num);
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public final String[] list(String path) {

        if (path.equals("/")) {
            String[] root = new String[1];
            root[0] = "rms/";
            return root;
        } else {
            String[] s = RecordStore.listRecordStores();
            Vector v = new Vector();
            for (int i = 0; i < s.length; i++) {
                int key = -1;
                try {
                    // Store names that are not decimal numbers cannot be path hashes and are
                    // skipped.
                    key = Integer.parseInt(s[i]);
                } catch (NumberFormatException e) {
                    continue;
                }
                String name = RecordNames.getName(key);
                // Paths under the prefix are returned with it removed: with path rms/ the entry
                // rms/d/a.txt yields d/a.txt, so deeper entries keep their slashes.
                if (name.startsWith(path)) {
                    v.addElement(name.substring(path.length()));
                }
            }
            String[] result = new String[v.size()];
            v.copyInto(result);
            return result;
        }

    }

    public final void delete(String path) throws IOException {
        try {
            if (RecordNames.getName(path.hashCode()) == null) {
                throw new IOException("Файл не существует");
            }
            // The store is deleted before the name mapping; every exception, the not-found one
            // included, is rethrown as a new IOException with only its message.
            RecordStore.deleteRecordStore("" + path.hashCode());
            RecordNames.remove(path.hashCode());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
}
