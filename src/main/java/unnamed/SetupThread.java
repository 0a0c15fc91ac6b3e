/*
 * Builds the main FolderBrowser on the download storage, opens it at the saved download folder
 * when that works, starts it and waits until it is done.
 */
package unnamed;

public final class SetupThread extends Thread {

    private final Micro midlet;

    public SetupThread(Micro midlet) {
        super();
        this.midlet = midlet;
    }

    public final void run() {
        midlet.folderBrowser = new FolderBrowser(midlet.mainScreen, midlet.downloadStorage);
        try {
            midlet.folderBrowser.setFolder(midlet.settings.downloadFolder);
        } catch (Exception e) {
            System.out.println("can't set folder");
        }
        midlet.folderBrowser.start();
        while (!midlet.folderBrowser.done) {
            Thread.yield();
        }
    }
}
