/*
 * Starts the MIDlet through Phone and checks its first screen, the hand-off from a loaded level to
 * a race, menu pausing, rejection of bad level data and word wrapping. All tests share the one
 * running MIDlet and its static fields.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MidletTest {

    @Test
    public void startsWithTheMenuOverTheGameScreen() throws Exception {
        Micro midlet = Phone.start();
        assertTrue(Phone.firstScreen instanceof Canvas);
        assertTrue(Phone.firstInMenu);
        assertTrue("JSR-75 is on, so files are the secondary storage", midlet.secondaryStorage instanceof FileStorage);
        assertSame(midlet.secondaryStorage, midlet.downloadStorage);
    }

    @Test
    public void aLoadedLevelBecomesARaceAndTheMenuPausesIt() throws Exception {
        Micro midlet = Phone.start();
        Micro.sLevelName = "flat.lvl";
        Micro.lvlData = Phone.level("flat.lvl");
        midlet.levelLoaded = true;
        // The MIDlet clears levelLoaded once it takes the level. The loop waits up to 100 × 20 ms
        // = 2 s for that, and the extra 100 ms lets the switch to the race screen finish.
        for (int i = 0; i < 100 && midlet.levelLoaded; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertFalse(Micro.inMenuStatus);
        assertSame(midlet.mainScreen, Micro.display.getCurrent());
        assertEquals(60 << 14, midlet.settings.startX());
        midlet.openMenu();
        assertTrue(Micro.inMenuStatus);
        assertTrue(midlet.physics.paused);
        // In this test, key code 16 closes the menu and unpauses the physics.
        midlet.menuKey(16);
        assertFalse(Micro.inMenuStatus);
        assertFalse(midlet.physics.paused);
    }

    @Test
    public void aFileThatIsNotALevelKeepsTheOldOne() throws Exception {
        Micro midlet = Phone.start();
        Settings settings = new Settings();
        settings.loadLevel(Phone.level("flat.lvl"));
        Track flat = settings.view;
        try {
            settings.loadLevel("not a level".getBytes("UTF-8"));
            fail();
        } catch (java.io.IOException expected) {
        }
        // The failed load must leave the previously loaded track object in place.
        assertSame(flat, settings.view);
    }

    @Test
    public void aMessageWrapsAtWordsAndKeepsEveryCharacter() throws Exception {
        Phone.start();
        String word = "W";
        // The word grows until it alone is at least as wide as the current screen, so the text has
        // to break at the space.
        while (javax.microedition.lcdui.Font.getDefaultFont().stringWidth(word) < Micro.display.getCurrent().getWidth()) {
            word += "W";
        }
        TextLine[] lines = TextLine.wrap(word + " c", null);
        assertEquals(2, lines.length);
        // The space stays at the end of the first line, so no character is lost.
        assertEquals(word + " ", lines[0].text);
        assertEquals("c", lines[1].text);
    }
}
