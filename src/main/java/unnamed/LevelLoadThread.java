/*
 * Lets the user pick a level file with a FolderBrowser on the primary or the secondary storage,
 * then reads the whole file into Micro.lvlData and sets levelLoaded. The browsed folder is stored
 * in settings, and any exception shows an error alert that returns to the level screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

public final class LevelLoadThread extends Thread {
    private final Micro midlet;
    
    public LevelLoadThread(Micro midlet){
        super();
        this.midlet = midlet;
    }
    
    public final void run(){
        try {
            FolderBrowser d;
            if (midlet.useSecondaryStorage) {
                d = new FolderBrowser(midlet.levelScreen,
                        midlet.secondaryStorage, FolderBrowser.MODE_FILE);
            } else {
                d = new FolderBrowser(midlet.levelScreen,
                        midlet.primaryStorage, FolderBrowser.MODE_FILE);
            }
            d.start();                            
            // The saved folder is reused only on secondary storage, only when it is non-empty and
            // outside /res; it is applied after the browser has started.
            if ((midlet.settings.levelFolder.length() > 0) && !midlet.settings.levelFolder.startsWith("/res") && midlet.useSecondaryStorage) {
                d.setFolder(midlet.settings.levelFolder);
            }
            while (true) {
                if (d.done) {
                    break;
                }
                Thread.yield();
            } 
            if (d.selectedPath.length() < 1) {
                return;
            }
            Micro.display.setCurrent(Micro.waitCanvas);
            midlet.settings.levelFolder = d.currentFolder;
            midlet.settings.save();
            // The level name is the part after the last '/': a path /lv/one.dat gives one.dat.
            Micro.sLevelName = d.selectedPath.substring(d.selectedPath.lastIndexOf('/') + 1);
            int h, n;
            // Режим 1 - чтение
            if (midlet.useSecondaryStorage) {
                h = midlet.secondaryStorage.open(d.selectedPath, 1);
                // The buffer is sized from size(h) and filled by a single read call from offset 0.
                Micro.lvlData = new byte[
                        (n = midlet.secondaryStorage.size(h))];
                midlet.secondaryStorage.read(h, Micro.lvlData, 0, n);                                
                midlet.secondaryStorage.close(h);
            } else {
                h = midlet.primaryStorage.open(d.selectedPath, 1);
                Micro.lvlData = new byte[
                        (n = midlet.primaryStorage.size(h))];
                midlet.primaryStorage.read(h, Micro.lvlData, 0, n);                
                midlet.primaryStorage.close(h);
            }
            midlet.levelLoaded = true;
        } catch (Exception e) {
            Alert al = new Alert("Error", e.toString() + ": " + e.getMessage(), null, null);
            Micro.display.setCurrent(al, midlet.levelScreen);
            e.printStackTrace();
        }
    }
}
