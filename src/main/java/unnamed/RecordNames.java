/*
 * Maps path hash codes back to paths in a record store named 'names', one UTF-8 path per record.
 * Lookups scan every record and compare hash codes, so paths with equal hashes resolve to the
 * first one found. Each call opens and closes the store itself.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Таблица path.hashCode() -> path для RecordStoreStorage. Каждый путь - отдельная запись
 * хранилища "names"; его имя не число, поэтому RecordStoreStorage.list его пропускает.
 */
public final class RecordNames {

    private static final String STORE = "names";

    /** Ищет запись с путём, чей hashCode равен hash; возвращает её id или -1. */
    private static int find(RecordStore rs, int hash) throws RecordStoreException, UnsupportedEncodingException {
        // An enumeration with no filter or comparator, so records come in the store's own order;
        // destroy releases it even when reading fails.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                if (new String(rs.getRecord(id), "UTF-8").hashCode() == hash) {
                    return id;
                }
            }
        } finally {
            e.destroy();
        }
        return -1;
    }

    /** Путь по его hashCode, null если он неизвестен. */
    public static String getName(int hash) {
        try {
            // Creates the store on first use. Any failure is printed and reported as an unknown
            // name.
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                int id = find(rs, hash);
                return id < 0 ? null : new String(rs.getRecord(id), "UTF-8");
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    public static void register(String path) throws RecordStoreException, UnsupportedEncodingException {
        byte[] b = path.getBytes("UTF-8");
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        try {
            // There is no duplicate check: registering a path twice leaves two records, and remove
            // deletes only one of them.
            rs.addRecord(b, 0, b.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void remove(int hash) throws RecordStoreException, UnsupportedEncodingException {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        try {
            int id = find(rs, hash);
            // An unknown hash is ignored.
            if (id >= 0) {
                rs.deleteRecord(id);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}
