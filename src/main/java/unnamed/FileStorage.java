package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Подкласс StorageBase для работы с файлами, хранящимися на различных источниках.
 */
public class FileStorage extends StorageBase {

    /**
     * mode decides which stream is set: 1 uses input, 2 uses output, and the other stays null.
     */
    private static class Handle {

        public int mode;

        public InputStream input;

        public OutputStream output;

        public FileConnection connection;

    }

    /** Хранит описатели файлов в виде объектов класса Handle */
    public Hashtable handles;

    /** Число, используемое при назначении новых описателей */
    public int nextHandle;

    /** Список всех корней для поиска файлов, выглядящих вот так: file:///<корень> **/
    public String[] roots;

    public FileStorage() {

        handles = new Hashtable();

        // Roots are read once here. Later changes to the roots do not show up in list("/").
        Enumeration e = FileSystemRegistry.listRoots();
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        roots = new String[v.size()];
        v.copyInto(roots);
        System.gc();

        nextHandle = 1;

    }

    /**
     * Открывает файл на заданном пути с заданным режимом доступа,
     * возвращает описатель файла.
     * @param path Полный путь к файлу, например C:/pics/a.1.jpeg
     * @param mode Режим доступа: 1 - чтение, 2 - запись
     */
    public final int open(String path, int mode) throws java.io.IOException {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file://" + path);
            Handle hnd = new Handle();
            hnd.mode = mode;
            hnd.connection = fc;

            // Read mode requires an existing file.
            if (mode == 1) {
                if (!fc.exists()) {
                    throw new java.io.IOException("Файл не найден");
                }
                hnd.input = fc.openInputStream();
                hnd.output = null;
            } else if (mode == 2) {
                // Write mode deletes any existing file and creates it again, so old contents are
                // always lost.
                if (fc.exists()) {
                    fc.delete();
                }
                fc.create();
                hnd.output = fc.openOutputStream();
                hnd.input = null;
            } else {
                throw new java.io.IOException("Неверный режим");
            }
            // Handle numbers start at 1 and only grow. The value returned is the one just stored.
            handles.put(new Integer(nextHandle), hnd);
            nextHandle++;
            return nextHandle - 1;
        } catch (java.io.IOException e) {
            // The exception is logged, the connection closed and the exception rethrown unchanged.
            e.printStackTrace();
            if (fc != null) {
                fc.close();
            }
            throw e;
        }
    }

    /**
     * Закрывает файл, соответствующий данному описателю.
     */
    public final void close(int h) throws java.io.IOException {
        Handle hnd = (Handle) handles.get(new Integer(h));
        if (hnd == null) {
            throw new java.io.IOException("Файл не открыт");
        }
        handles.remove(new Integer(h));
        // The mode's stream is closed before its connection.
        if (hnd.mode == 1) {
            hnd.input.close();
        } else if (hnd.mode == 2) {
            hnd.output.close();
        }
        hnd.connection.close();
    }

    /**
     * Возвращает размер файла.
     */
    public final int size(int h) throws java.io.IOException {
        Handle hnd = (Handle) handles.get(new Integer(h));
        if (hnd == null) {
            throw new java.io.IOException("Файл не открыт");
        }
        // The long file size is narrowed to int.
        return (int) hnd.connection.fileSize();
    }

    /**
     * Читает байты из файла, возвращает число прочитанных байтов.
     */
    public final int read(int h, byte[] resultBuffer, int first, int len) throws java.io.IOException {
        Handle hnd = (Handle) handles.get(new Integer(h));
        if (hnd == null) {
            throw new java.io.IOException("Файл не открыт");
        }
        // Like InputStream.read, this may return fewer than len bytes, or -1 at end of file.
        return hnd.input.read(resultBuffer, first, len);
    }

    /**
     * Записывает байты в файл.
     */
    public final void write(int h, byte[] source, int first, int len) throws java.io.IOException {
        Handle hnd = (Handle) handles.get(new Integer(h));
        if (hnd == null) {
            throw new java.io.IOException("Файл не открыт");
        }
        try {
            hnd.output.write(source, first, len);
        } catch (java.io.IOException e) {
            throw e;
        }
    }

    /**
     * Возвращает список элементов: если путь состоит из единственного элемента "/",
     * то выдаётся список roots, хранимый в текущем классе, в противном случае список файлов и папок,
     * находящихся на переданном пути (null при ошибке).
     */
    public final String[] list(String path) {

        // "/" returns the stored roots array itself, so changing the result changes later
        // listings.
        if (path.equals("/")) {
            return roots;
        } else {
            Vector u = new Vector();
            try {
                FileConnection fc = (FileConnection) Connector.open("file://" + path);
                try {
                    // Hidden entries are excluded. JSR-75 lists directories with a trailing "/".
                    Enumeration e = fc.list("*", false);
                    while (e.hasMoreElements()) {
                        u.addElement(e.nextElement());
                    }
                } finally {
                    fc.close();
                }
            } catch (IOException e) {
                System.out.println(e);
                // Any IOException while listing gives null instead of an exception.
                return null;
            }
            String[] retVal = new String[u.size()];
            u.copyInto(retVal);
            return retVal;

        }

    }

    /**
     * Удаляет файл на заданном пути.
     */
    public final void delete(String path) throws java.io.IOException {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path);
            fc.delete();
            fc.close();
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

}
