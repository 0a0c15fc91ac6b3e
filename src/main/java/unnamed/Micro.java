/*
 * Runs the game. startApp sets up settings, storages, the game screen and physics on its first
 * call, then opens the menu and starts a loop thread. About every 20 ms the loop starts a race
 * once levelLoaded is set, steps the physics or counts down the result message, saves a physics
 * snapshot for painting, and repaints. Menu keys from Canvas reach menuKey, which runs page 0
 * actions, most on their own threads, or toggles page 1 options under the physics lock. The menu
 * flag and level name are static and also read by Canvas.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Мидлет: хранилища, меню поверх игры и цикл заезда (шаг 0.02 с).
 */
public final class Micro extends MIDlet implements Runnable {
    public static Display display;
    public static WaitCanvas waitCanvas;
    public static String sDownloads = "";
    public static String sLevelName = "";
    public static byte[] lvlData;
    /**
     * Starts true, so the menu is shown at launch; Canvas reads it to route keys and to draw the
     * menu.
     */
    public static boolean inMenuStatus = true;
    public static Micro instance;

    public Settings settings;
    public StorageBase primaryStorage;
    public StorageBase secondaryStorage;
    public StorageBase downloadStorage;
    public boolean useSecondaryStorage;
    public Displayable mainScreen;
    public Displayable levelScreen;
    public FolderBrowser folderBrowser;
    /**
     * The loop clears it before startRace, so each set leads to one race start. It is volatile so
     * the loop sees a set made by another thread.
     */
    public volatile boolean levelLoaded = false;

    public RacePhysics physics;
    public int menuIndex;
    private int menuPage;
    private Canvas screen;
    private int bikeClass = 1;
    // Название уровня, по которому идёт заезд
    private String raceName = "";
    // Сколько шагов ещё показывается сообщение об итоге заезда
    private int messageTime;

    private static final String[] MENU = {"Продолжить", "Загрузить уровень", "Скачать", "Файлы", "Настройки", "Выход"};

    protected void startApp() {
        // The MIDP runtime can call startApp again after a pause; this check limits setup to the
        // first call.
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        settings = new Settings();
        settings.load();
        sDownloads = settings.downloadFolder;
        // RMS есть всегда; JSR-75 или Siemens API - если телефон их даёт
        primaryStorage = new RecordStoreStorage();
        // FileConnection is tried first, then the Siemens file class; without either, downloads go
        // to RMS.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            secondaryStorage = new FileStorage();
        } else {
            try {
                Class.forName("com.siemens.mp.io.File");
                secondaryStorage = new FileStore();
            } catch (ClassNotFoundException e) {
                secondaryStorage = null;
            }
        }
        useSecondaryStorage = secondaryStorage != null;
        downloadStorage = useSecondaryStorage ? secondaryStorage : primaryStorage;
        waitCanvas = new WaitCanvas();
        screen = new Canvas(this);
        settings.screen = screen;
        mainScreen = screen;
        levelScreen = screen;
        TextLine.setBaseFont(Font.getDefaultFont());
        TextLine.setMaxWidth(screen.getWidth(), screen.getHeight());
        physics = new RacePhysics(settings);
        // Canvas2.flush reads this static reference.
        Canvas2.physics = physics;
        openMenu();
        display.setCurrent(screen);
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (levelLoaded) {
                levelLoaded = false;
                startRace();
            }
            if (settings.view.pointCount > 1) {
                if (messageTime > 0) {
                    // When the countdown reaches zero the message is removed and the race is
                    // reset.
                    if (--messageTime == 0) {
                        screen.message = null;
                        physics.resetState();
                    }
                } else {
                    // A result of 0 means the race goes on; finish ignores it.
                    finish(physics.step());
                }
                // Snapshot for Canvas.paint, which restores it with loadState before drawing.
                physics.saveState();
            }
            screen.repaint();
            // Sleep tops the step up to 20 ms. A step that overruns still sleeps 1 ms so other
            // threads get time.
            long rest = 20 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // Уровень из lvlData, прочитанный LevelLoadThread, становится заездом
    private void startRace() {
        try {
            // On a parse error the old level stays, and the name reverts to the one being raced.
            waitCanvas.addLine(sLevelName + ": " + lvlData.length + " байт");
            settings.loadLevel(lvlData);
            waitCanvas.addLine("Точек: " + settings.view.pointCount);
        } catch (IOException e) {
            display.setCurrent(new Alert("Ошибка", sLevelName + ": " + e.getMessage(), null, AlertType.ERROR), mainScreen);
            sLevelName = raceName;
            return;
        }
        raceName = sLevelName;
        // Each new level starts at its beginning with the current bike class and mode applied.
        physics.setLevel(0);
        physics.applyMode(bikeClass);
        messageTime = 0;
        screen.message = null;
        inMenuStatus = false;
        display.setCurrent(mainScreen);
    }

    // 1, 2 - финиш, 3, 5 - авария, 4 - заезд сначала; за меню заезд просто начинается снова
    private void finish(int result) {
        if (result == 0) {
            return;
        }
        // A result that arrives while the menu is shown only pauses the physics again.
        if (inMenuStatus) {
            physics.pause();
        } else if (result == 4) {
            physics.resetState();
        } else {
            screen.message = result < 3 ? "Финиш! Заезд начнётся снова" : "Авария! Заезд начнётся снова";
            // 100 steps at 20 ms is about two seconds before the loop resets the race.
            messageTime = 100;
        }
    }

    public final void openMenu() {
        // Clears any result message so it does not reappear when the race resumes.
        messageTime = 0;
        screen.message = null;
        menuPage = 0;
        menuIndex = 0;
        inMenuStatus = true;
        physics.pause();
    }

    public final String[] menuItems() {
        if (menuPage == 0) {
            return MENU;
        }
        // Page 1 is rebuilt on each call so the labels show current values; its last item goes
        // back to page 0.
        return new String[] {"Тени: " + onOff(Settings.shadows), "Маркеры: " + onOff(Settings.showMarkers),
            "Заливка: " + onOff(Track.shadingEnabled), "Сложно: " + onOff(RacePhysics.hardMode),
            "Отладка: " + onOff(RacePhysics.debugMode), "Мотоцикл: " + bikeClass,
            "Гонщик: " + physics.riderLook(), "Назад"};
    }

    private static String onOff(boolean value) {
        return value ? "вкл" : "выкл";
    }

    // 1 вверх, 2 вниз, 16 выбор
    public final void menuKey(int key) {
        int count = menuItems().length;
        if (key == 1) {
            // Wraps around: up from 0 goes to the last item, and adding count keeps the modulo
            // non-negative.
            menuIndex = (menuIndex + count - 1) % count;
        } else if (key == 2) {
            menuIndex = (menuIndex + 1) % count;
        } else if (key == 16) {
            if (menuPage == 0) {
                select(menuIndex);
            } else {
                option(menuIndex);
            }
        }
        screen.repaint();
    }

    private void select(int item) {
        switch (item) {
        case 0:
            // Continue does nothing until a level with at least two points is loaded.
            if (settings.view.pointCount > 1) {
                inMenuStatus = false;
                physics.resume();
            }
            break;
        case 1:
            waitCanvas.clearLines();
            waitCanvas.addLine("Загрузка уровня");
            // Loading, downloading and file setup run on their own threads so the key handler
            // returns at once.
            new LevelLoadThread(this).start();
            break;
        case 2:
            new FolderPickThread(this).start();
            break;
        case 3:
            new SetupThread(this).start();
            break;
        case 4:
            menuPage = 1;
            menuIndex = 0;
            break;
        // Index 5, and any index not matched above, exits.
        default:
            notifyDestroyed();
        }
    }

    private void option(int item) {
        // Runs under the physics object's lock, so these changes cannot interleave with other code
        // holding that lock.
        synchronized (physics) {
            switch (item) {
            case 0:
                Settings.shadows = !Settings.shadows;
                break;
            case 1:
                Settings.showMarkers = !Settings.showMarkers;
                break;
            case 2:
                Track.shadingEnabled = !Track.shadingEnabled;
                break;
            case 3:
                RacePhysics.hardMode = !RacePhysics.hardMode;
                // Changing mode or bike reapplies the parameters and pauses; Continue resumes the
                // race.
                physics.applyMode(bikeClass);
                physics.pause();
                break;
            case 4:
                RacePhysics.debugMode = !RacePhysics.debugMode;
                break;
            case 5:
                // Bike class cycles through 0 to 3.
                bikeClass = (bikeClass + 1) % 4;
                physics.applyMode(bikeClass);
                physics.pause();
                break;
            case 6:
                physics.setRiderLook((physics.riderLook() + 1) % 4);
                break;
            default:
                menuPage = 0;
                // Back returns to page 0 with Settings highlighted, the entry that opened page 1.
                menuIndex = 4;
            }
        }
    }
}
