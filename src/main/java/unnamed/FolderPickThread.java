/*
 * Makes sure a download folder is set before starting a DownloadQueue on the download storage.
 * When none is stored, it shows an alert and a folder-mode browser, and saves the chosen folder
 * both in Micro.sDownloads and in settings before starting the queue.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

public final class FolderPickThread extends Thread {
    private final Micro midlet;
    
    public FolderPickThread(Micro midlet){
        super();
        this.midlet = midlet;
    }
    
    public final void run() {
        try {
            DownloadQueue d = new DownloadQueue(midlet.downloadStorage, midlet.mainScreen);
           if (Micro.sDownloads.length() < 1) {
                Alert al = new Alert("Инфо", "Не выделены загружаемые папки.", null, null);
                FolderBrowser fb = new FolderBrowser(d.previousScreen,
                        midlet.downloadStorage,
                        FolderBrowser.MODE_FOLDER);
                Micro.display.setCurrent(al, fb.screen);
                // Busy-waits, yielding, until the browser reports done; an empty selection then
                // returns without starting the queue.
                while (true) {
                    if (fb.done) {
                        break;
                        }
                    Thread.yield();
                    }
                if (fb.selectedPath.length() < 1) {
                    return;
                    }
                Micro.sDownloads = fb.selectedPath;
                midlet.settings.downloadFolder = Micro.sDownloads;
                midlet.settings.save();
                d.start();
            } else {
                d.start();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
