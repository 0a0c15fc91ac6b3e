/*
 * Builds the download list from numbered application properties, shows a form with one gauge, and
 * hands the queue to DownloadThread. The Back command only returns to the previous screen.
 * toLocalName turns percent-escaped URL names into local file names.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Очередь загрузки. Файлы берутся из свойств JAD: Download-Url-1, Download-Size-1 (байты),
 * Download-Url-2 и т.д. до первого отсутствующего номера.
 */
public final class DownloadQueue implements CommandListener {

    public Vector items = new Vector();

    public Gauge gauge;

    public StorageBase storage;

    public Form form;

    public Displayable previousScreen;

    public DownloadQueue(StorageBase storage, Displayable previousScreen) {
        this.storage = storage;
        this.previousScreen = previousScreen;
        // Numbering starts at 1 and stops at the first missing URL. A URL whose size property is
        // absent or not a number makes the constructor throw.
        for (int i = 1; Micro.instance.getAppProperty("Download-Url-" + i) != null; i++) {
            items.addElement(new DownloadItem(Micro.instance.getAppProperty("Download-Url-" + i).trim(),
                    Integer.parseInt(Micro.instance.getAppProperty("Download-Size-" + i).trim())));
        }
        // Одно деление на файл
        gauge = new Gauge("", false, items.size() > 0 ? items.size() : 1, 0);
        form = new Form("Загрузка");
        form.append(gauge);
        form.addCommand(new Command("Назад", Command.BACK, 1));
        form.setCommandListener(this);
    }

    public final void start() {
        Micro.display.setCurrent(form);
        new DownloadThread(this).start();
    }

    public final void commandAction(Command c, Displayable d) {
        // Back only switches screens; the download thread is not stopped here.
        Micro.display.setCurrent(previousScreen);
    }

    /** Имя из URL как локальное: %XX заменяются байтами, байты читаются как UTF-8. */
    public static String toLocalName(String name) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A '%' is decoded only if two characters follow it; a trailing '%' or '%X' is copied
            // as is. Example: '%D0%BF' becomes the two bytes 0xD0 0xBF, which UTF-8 reads as one
            // letter.
            if (c == '%' && i + 2 < name.length()) {
                out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
