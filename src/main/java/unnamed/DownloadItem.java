package unnamed;

/**
 * Файл для загрузки: адрес и размер в байтах.
 */
public final class DownloadItem {

    public String url;

    public int size;

    public DownloadItem(String url, int size) {
        this.url = url;
        this.size = size;
    }
}
