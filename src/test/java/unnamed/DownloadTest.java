/*
 * Runs the download queue against a local HTTP server that serves files from the levels folder,
 * then checks what lands in record-store storage and which alert the MIDlet shows. serve builds
 * the server once per class and sets base, which queue uses to point both items at it, and stop
 * shuts the server down after all tests. queue also writes the static Micro.sDownloads, so each
 * test picks its own folder to keep its records apart. Downloads run synchronously, because the
 * tests call the thread's run directly.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {

    private static HttpServer server;

    private static String base;

    /** Serves the levels folder, as python3 -m http.server does for the runs. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port; base reads the chosen port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath returns the decoded path, so a request for the%20wall.lvl reads the file
            // "the wall.lvl" once the leading slash is cut off.
            byte[] body = Phone.level(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private DownloadQueue queue(StorageBase storage, String folder, int extra) throws Exception {
        Micro.sDownloads = folder;
        DownloadQueue queue = new DownloadQueue(storage, Phone.start().mainScreen);
        // The constructor fills items from the JAD, as theQueueListsTheFilesOfTheJad shows;
        // clearing them leaves only the two local items.
        queue.items.removeAllElements();
        queue.items.addElement(new DownloadItem(base + "flat.lvl", Phone.level("flat.lvl").length));
        // extra raises the listed size above the real length, so with extra 10 the served body is
        // 10 bytes short.
        queue.items.addElement(new DownloadItem(base + "the%20wall.lvl", Phone.level("the wall.lvl").length + extra));
        return queue;
    }

    private static byte[] read(StorageBase storage, String path) throws Exception {
        int h = storage.open(path, 1);
        byte[] data = new byte[storage.size(h)];
        storage.read(h, data, 0, data.length);
        storage.close(h);
        return data;
    }

    @Test
    public void bothFilesLandInTheDownloadFolder() throws Exception {
        RecordStoreStorage storage = new RecordStoreStorage();
        DownloadQueue queue = queue(storage, "/rms/dl/", 0);
        new DownloadThread(queue).run();
        assertArrayEquals(Phone.level("flat.lvl"), read(storage, "/rms/dl/flat.lvl"));
        assertArrayEquals(Phone.level("the wall.lvl"), read(storage, "/rms/dl/the wall.lvl"));
        assertEquals(1, queue.gauge.getValue());
        assertEquals("Успех", ((Alert) Micro.display.getCurrent()).getTitle());
    }

    @Test
    public void aFileShorterThanItsListedSizeEndsInTheErrorAlert() throws Exception {
        RecordStoreStorage storage = new RecordStoreStorage();
        // The first file has a correct size and gets registered, while the short second one leaves
        // no name in RecordNames and the queue ends in the error alert.
        new DownloadThread(queue(storage, "/rms/short/", 10)).run();
        assertNotNull(RecordNames.getName("/rms/short/flat.lvl".hashCode()));
        assertNull(RecordNames.getName("/rms/short/the wall.lvl".hashCode()));
        assertEquals("Ошибка", ((Alert) Micro.display.getCurrent()).getTitle());
    }

    @Test
    public void theQueueListsTheFilesOfTheJad() throws Exception {
        DownloadQueue queue = new DownloadQueue(new RecordStoreStorage(), Phone.start().mainScreen);
        assertEquals(2, queue.items.size());
        DownloadItem second = (DownloadItem) queue.items.elementAt(1);
        // Port 8000 comes from the JAD, not from the test server.
        assertEquals("http://127.0.0.1:8000/the%20wall.lvl", second.url);
        assertEquals(Phone.level("the wall.lvl").length, second.size);
    }

    @Test
    public void localNamesDecodeTheEscapes() throws Exception {
        assertEquals("the wall.lvl", DownloadQueue.toLocalName("the%20wall.lvl"));
        assertEquals("трасса.lvl", DownloadQueue.toLocalName("%D1%82%D1%80%D0%B0%D1%81%D1%81%D0%B0.lvl"));
        // A percent sign without two hex digits after it is kept as it is.
        assertEquals("50%", DownloadQueue.toLocalName("50%"));
    }
}
