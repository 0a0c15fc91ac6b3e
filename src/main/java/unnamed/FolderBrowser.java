/*
 * Lets the user walk the storage's folder tree in an implicit List. The choice is reported through
 * the volatile done flag and selectedPath, which another thread can poll after start. setFolder
 * rebuilds the list from storage.list and puts '..' first everywhere except the root, so list
 * indexes are shifted by one below the root. The Delete command removes the highlighted entry and
 * reloads the folder; a failure shows an alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Список папки хранилища с переходом вверх (".."). MODE_FILE: выбор файла; MODE_FOLDER: команда
 * "Выбрать" берёт показанную папку; без режима - просмотр. Команда "Удалить" удаляет файл.
 * "Назад" показывает previous и завершает с пустым selectedPath.
 */
public final class FolderBrowser implements CommandListener {

    public static final int MODE_FILE = 1;

    public static final int MODE_FOLDER = 2;

    public List screen;

    /**
     * Set by Back, by Select in folder mode, or by picking a file in file mode; nothing here sets
     * it back to false.
     */
    public volatile boolean done = false;

    /**
     * Empty after Back. Otherwise a full path, ending with '/' when a folder was picked.
     */
    public String selectedPath = "";

    public String currentFolder = "/";

    private final Displayable previous;

    private final StorageBase storage;

    private final int mode;

    private String[] entries;

    private final Command back = new Command("Назад", Command.BACK, 1);

    private final Command pick = new Command("Выбрать", Command.OK, 1);

    private final Command delete = new Command("Удалить", Command.ITEM, 2);

    public FolderBrowser(Displayable previous, StorageBase storage, int mode) {
        this.previous = previous;
        this.storage = storage;
        this.mode = mode;
        screen = new List("/", List.IMPLICIT);
        screen.addCommand(back);
        screen.addCommand(delete);
        if (mode == MODE_FOLDER) {
            screen.addCommand(pick);
        }
        screen.setCommandListener(this);
        setFolder("/");
    }

    public FolderBrowser(Displayable previous, StorageBase storage) {
        this(previous, storage, 0);
    }

    public final void start() {
        Micro.display.setCurrent(screen);
    }

    /** Показывает папку path (с "/" на конце); папка, которую не прочесть, пуста. */
    public final void setFolder(String path) {
        if (!path.endsWith("/")) {
            throw new IllegalArgumentException("Не папка: " + path);
        }
        // A null listing becomes an empty array, so the index math in commandAction still works.
        String[] s = storage.list(path);
        entries = s == null ? new String[0] : s;
        currentFolder = path;
        screen.deleteAll();
        screen.setTitle(path);
        // Only the root '/' has length 1, and it gets no '..' entry.
        if (path.length() > 1) {
            screen.append("..", null);
        }
        for (int i = 0; i < entries.length; i++) {
            screen.append(entries[i], null);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == back) {
            selectedPath = "";
            Micro.display.setCurrent(previous);
            done = true;
        } else if (c == pick) {
            selectedPath = currentFolder;
            done = true;
        } else {
            // Subtracts the '..' row when below the root, so i indexes entries and -1 means '..'.
            int i = screen.getSelectedIndex() - (currentFolder.length() > 1 ? 1 : 0);
            if (i < 0) {
                // ".." - на папку выше
                if (c == List.SELECT_COMMAND) {
                    // Cuts after the previous '/', skipping the trailing one: '/c/levels/' becomes
                    // '/c/'.
                    setFolder(currentFolder.substring(0, currentFolder.lastIndexOf('/', currentFolder.length() - 2) + 1));
                }
            } else if (c == delete) {
                try {
                    storage.delete(currentFolder + entries[i]);
                    setFolder(currentFolder);
                } catch (Exception e) {
                    // The alert returns to this list when it is dismissed.
                    Micro.display.setCurrent(new Alert("Ошибка", e.toString(), null, AlertType.ERROR), screen);
                }
            } else if (entries[i].endsWith("/")) {
                setFolder(currentFolder + entries[i]);
            } else if (mode == MODE_FILE) {
                selectedPath = currentFolder + entries[i];
                done = true;
            }
        }
    }
}
