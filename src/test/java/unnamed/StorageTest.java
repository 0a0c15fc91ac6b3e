/*
 * Runs one write, read, list and delete round trip over the three StorageBase kinds: JSR-75 files,
 * the Siemens file API under siemens.root, and the record store. It then checks the record store's
 * error paths and the FolderBrowser that walks a storage. open returns an int handle that is
 * passed to read, write, size and close; here it takes 2 where the test writes or creates a file
 * and 1 where it reads. Record-store files are known by name only through RecordNames, keyed by
 * the hashCode of the path. Each test calls Phone.start first so the emulated phone is running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StorageTest {

    /** Writes a level as DownloadThread does, reads it as LevelLoadThread does, lists and deletes it. */
    private void roundTrip(StorageBase storage, String folder) throws Exception {
        byte[] level = Phone.level("the wall.lvl");
        String path = folder + "one.lvl";
        int h = storage.open(path, 2);
        storage.write(h, level, 0, level.length);
        storage.close(h);

        h = storage.open(path, 1);
        // size(h) gives the stored length, so the whole file is read in one call.
        byte[] data = new byte[storage.size(h)];
        storage.read(h, data, 0, data.length);
        storage.close(h);
        assertArrayEquals(level, data);
        // Parsing the bytes with Settings.loadLevel shows they are still a usable level, not just
        // equal bytes.
        new Settings().loadLevel(data);

        // list returns bare names relative to the folder, and folder names end in a slash, as "c/"
        // and "rms/" show.
        assertTrue(Arrays.asList(storage.list(folder)).contains("one.lvl"));
        storage.delete(path);
        assertFalse(Arrays.asList(storage.list(folder)).contains("one.lvl"));
        try {
            storage.open(path, 1);
            fail("a deleted file does not open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void fileStorageKeepsFilesUnderTheJsr75Roots() throws Exception {
        Phone.start();
        FileStorage storage = new FileStorage();
        // The emulator's JSR-75 roots appear under "/" as folders such as "c/".
        assertTrue(Arrays.asList(storage.list("/")).contains("c/"));
        roundTrip(storage, "/c/");
    }

    @Test
    public void fileStoreMapsItsPathsOntoDriveZero() throws Exception {
        Phone.start();
        FileStore storage = new FileStore();
        // "/a/" is the only root. FileStore maps it onto drive 0: of the Siemens API, so
        // /a/levels/x.lvl becomes levels/x.lvl under siemens.root, as the length check below
        // confirms.
        assertArrayEquals(new String[] {"a/"}, storage.list("/"));
        // The levels folder is made directly on disk, so listing "/a/" must show a folder that was
        // created outside FileStore.
        new File(System.getProperty("siemens.root"), "levels").mkdirs();
        assertTrue(Arrays.asList(storage.list("/a/")).contains("levels/"));
        int h = storage.open("/a/levels/x.lvl", 2);
        storage.write(h, new byte[] {1, 2, 3}, 0, 3);
        storage.close(h);
        assertEquals(3, new File(System.getProperty("siemens.root"), "levels/x.lvl").length());
        storage.delete("/a/levels/x.lvl");
        roundTrip(storage, "/a/");
    }

    @Test
    public void recordStoreStorageKnowsItsFilesThroughRecordNames() throws Exception {
        Phone.start();
        RecordStoreStorage storage = new RecordStoreStorage();
        // The record store has exactly one root folder, "rms/".
        assertArrayEquals(new String[] {"rms/"}, storage.list("/"));
        roundTrip(storage, "/rms/");
        // register stores the name under "/rms/kept.lvl".hashCode(); getName looks it up by that
        // hash, and remove drops it.
        RecordNames.register("/rms/kept.lvl");
        assertEquals("/rms/kept.lvl", RecordNames.getName("/rms/kept.lvl".hashCode()));
        RecordNames.remove("/rms/kept.lvl".hashCode());
        assertNull(RecordNames.getName("/rms/kept.lvl".hashCode()));
    }

    @Test
    public void recordStoreErrorsComeAsIOExceptionsAndLeaveTheStoreClosed() throws Exception {
        Phone.start();
        RecordStoreStorage storage = new RecordStoreStorage();
        String path = "/rms/broken.lvl";
        RecordNames.register(path);
        // The store for a path is named by the decimal text of the path's hashCode. Here it is
        // created empty, so the name is registered but there is no record to read.
        RecordStore store = RecordStore.openRecordStore("" + path.hashCode(), true);
        store.closeRecordStore();
        try {
            storage.open(path, 1);
            fail("a store without its record does not open");
        } catch (IOException expected) {
        }
        storage.delete(path); // a store still open is not deleted

        RecordNames.register(path);
        store = RecordStore.openRecordStore("" + path.hashCode(), true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.addRecord(new byte[] {2}, 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        int h = storage.open(path, 2);
        // The write itself succeeds; the failure only comes at close, when the data would be
        // stored.
        storage.write(h, new byte[] {3}, 0, 1);
        try {
            storage.close(h);
            fail("record 1 is gone, so the data is not saved");
        } catch (IOException expected) {
        }
        storage.delete(path);
    }

    @Test
    public void folderBrowserOpensFoldersGoesUpPicksAndDeletes() throws Exception {
        Micro midlet = Phone.start();
        RecordStoreStorage storage = new RecordStoreStorage();
        for (String name : new String[] {"/rms/a.lvl", "/rms/b.lvl"}) {
            // Opening for writing and closing at once creates an empty file.
            storage.close(storage.open(name, 2));
        }
        FolderBrowser browser = new FolderBrowser(midlet.mainScreen, storage, FolderBrowser.MODE_FILE);
        // Entry 0 of the root listing is the single record-store folder, so selecting it opens
        // "/rms/".
        browser.screen.setSelectedIndex(0, true);
        browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, browser.screen);
        assertEquals("/rms/", browser.currentFolder);
        // Inside a folder the first entry is "..", which leads back up.
        assertEquals("..", browser.screen.getString(0));

        browser.screen.setSelectedIndex(indexOf(browser, "a.lvl"), true);
        // The delete command sits in a private field, which command reads.
        browser.commandAction(command(browser, "delete"), browser.screen);
        assertEquals(-1, indexOf(browser, "a.lvl"));
        assertNull(RecordNames.getName("/rms/a.lvl".hashCode()));

        browser.screen.setSelectedIndex(0, true);
        browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, browser.screen);
        assertEquals("/", browser.currentFolder);
        // setFolder jumps straight to a folder without any selection.
        browser.setFolder("/rms/");
        browser.screen.setSelectedIndex(indexOf(browser, "b.lvl"), true);
        browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, browser.screen);
        // Picking a file in MODE_FILE ends browsing and keeps the file's full path.
        assertTrue(browser.done);
        assertEquals("/rms/b.lvl", browser.selectedPath);
        storage.delete("/rms/b.lvl");

        FolderBrowser cancelled = new FolderBrowser(midlet.mainScreen, storage);
        // Back, on a browser made without a mode, ends browsing with an empty selectedPath.
        cancelled.commandAction(command(cancelled, "back"), cancelled.screen);
        assertTrue(cancelled.done);
        assertEquals("", cancelled.selectedPath);
    }

    private static int indexOf(FolderBrowser browser, String name) {
        // Linear scan of the list's entries; returns -1 when the name is absent.
        for (int i = 0; i < browser.screen.size(); i++) {
            if (browser.screen.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static Command command(FolderBrowser browser, String field) throws Exception {
        // The commands are private fields, so they are read by reflection; setAccessible lets get
        // reach them.
        java.lang.reflect.Field f = FolderBrowser.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Command) f.get(browser);
    }
}
