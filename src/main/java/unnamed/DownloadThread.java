/*
 * Downloads every item queued in a DownloadQueue over HTTP and writes each body to the download
 * folder through the queue's storage, advancing its gauge once per file. One failure stops the
 * loop and returns the display to the queue's previous screen with an error alert, so later items
 * are skipped; finishing all items shows a success alert over the queue's form.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;

public final class DownloadThread extends Thread {

    private final DownloadQueue downloader;

    public DownloadThread(DownloadQueue d) {
        super();
        downloader = d;
    }

    public final void run() {
        try {
            System.out.println("Загрузка " + downloader.items.size() + " файлы:");
            for (int i = 0; i < downloader.items.size(); i++) {
                DownloadItem item = (DownloadItem) downloader.items.elementAt(i);
                System.out.print("Загрузка " + item.url + "...");
                String url = item.url;
                // The name is the text after the last '/', minus a trailing ".mid": for a url
                // ending in songs/tune.mid it becomes tune before toLocalName maps it.
                String file = url.substring(url.lastIndexOf('/') + 1, url.length());
                if (file.endsWith(".mid")) {
                    file = file.substring(0, file.length() - 4);
                }
                String localName = DownloadQueue.toLocalName(file);
                downloader.gauge.setLabel(localName);
                downloader.gauge.setValue(i);
                HttpConnection hc = (HttpConnection) Connector.open(item.url);
                DataInputStream dis = hc.openDataInputStream();
                System.out.println("\u041e\u041a");
                // The buffer holds exactly item.size bytes; readFully throws if the stream ends
                // earlier, which aborts the whole batch.
                byte[] buffer = new byte[item.size];
                dis.readFully(buffer);
                // Режим 2 - запись
                int h = downloader.storage.open(Micro.sDownloads + localName, 2);
                downloader.storage.write(h, buffer, 0, buffer.length);
                downloader.storage.close(h);
                dis.close();
                hc.close();
            }
            Alert res = new Alert("Успех", "Сделано", null, null);
            Micro.display.setCurrent(res, downloader.form);

        } catch (Exception e) {
            System.out.println(e);
            Alert res = new Alert("Ошибка", e.toString() + ": " + e.getMessage(), null, null);
            Micro.display.setCurrent(res, downloader.previousScreen);
            e.printStackTrace();
        }
    }
}
