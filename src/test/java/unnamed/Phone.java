package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the MIDlet once in MicroEmulator (headless, RMS in memory, JSR-75 on) for the tests. */
final class Phone {

    /** What the phone showed when the MIDlet had started. */
    static Object firstScreen;
    static boolean firstInMenu;

    static synchronized Micro start() throws Exception {
        if (Micro.instance == null) {
            File home = new File("target/phone");
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("siemens.root", new File(home, "siemens").getAbsolutePath());
            org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "--propertiesjad", "src/main/jad/unnamed.jad", "unnamed.Micro"});
            for (int i = 0; i < 200 && (Micro.display == null || Micro.display.getCurrent() == null); i++) {
                Thread.sleep(50);
            }
            firstScreen = Micro.display.getCurrent();
            firstInMenu = Micro.inMenuStatus;
        }
        return Micro.instance;
    }

    static byte[] level(String name) throws java.io.IOException {
        return Files.readAllBytes(Paths.get("levels", name));
    }
}
