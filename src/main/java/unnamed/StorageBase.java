package unnamed;

import java.io.IOException;

/**
 * Хранилище файлов. Путь: "/" + корень + папки + имя, например "/c/levels/one.lvl";
 * путь папки оканчивается на "/", а list("/") выдаёт корни.
 */
public abstract class StorageBase {

    /**
     * Открывает файл, возвращает описатель.
     * @param mode Режим доступа: 1 - чтение, 2 - запись
     */
    public abstract int open(String path, int mode) throws IOException;

    public abstract void close(int h) throws IOException;

    public abstract int size(int h) throws IOException;

    public abstract int read(int h, byte[] b, int off, int len) throws IOException;

    public abstract void write(int h, byte[] b, int off, int len) throws IOException;

    /** Имена в папке, папки с "/" на конце (null при ошибке). */
    public abstract String[] list(String path);

    public abstract void delete(String path) throws IOException;
}
