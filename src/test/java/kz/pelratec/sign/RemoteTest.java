/*
 * Tests signing of documents that the module downloads from an upload_url, using a local HTTP
 * server that is set up once for the class. start makes a PKCS#12 key and registers four paths: a
 * short UTF-8 file, a body one byte over 20 MiB, an XML document and a 64 KiB body sent slowly.
 * Each test sends a request JSON, signs with that key and then checks either the returned
 * signature or the dialogs that appear. All handlers share the requests counter, so a test can
 * tell whether any download took place.
 */
package kz.pelratec.sign;

import static kz.pelratec.sign.Gui.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cms.CMSSignedData;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

import kz.pelratec.sign.gui.DownLoadDialog;
import kz.pelratec.sign.gui.MessageDialog;

class RemoteTest {

    @TempDir
    static File dir;
    static File p12;
    static HttpServer server;
    static String base;
    /**
     * Counts requests on every path; emptyAddressEndsWithoutDownload compares it before and after
     * its request.
     */
    static final AtomicInteger requests = new AtomicInteger();
    static final byte[] FILE = "файл для подписи".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        p12 = makeP12(dir, "remote", "secret1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // With the default executor, HttpServer runs handlers on its own dispatcher thread, so a
        // paused /slow transfer would hold up every other request; the cached pool gives each
        // exchange its own thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        serve("/file", FILE, 0);
        // 20 * 1024 * 1024 + 1 = 20,971,521 zero bytes, one byte over 20 MiB, so the size limit is
        // tested right at its edge.
        serve("/big", new byte[20 * 1024 * 1024 + 1], 0);
        serve("/doc.xml", "<doc><item>Привет</item></doc>".getBytes(StandardCharsets.UTF_8), 0);
        // 64 parts of 1 KiB with 100 ms after each take about 6.4 s, which leaves time to see
        // partial progress and press cancel.
        serve("/slow", new byte[64 * 1024], 100);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves the bytes, in 1 KiB parts with the pause between them when it is not 0. */
    static void serve(String path, byte[] body, long pauseMillis) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            // Declaring the full length before the body lets the client know the total size while
            // the parts arrive.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Math.min cuts the last part short; for the /big body the final write is the
                // single byte at offset 20,971,520.
                for (int offset = 0; offset < body.length; offset += 1024) {
                    out.write(body, offset, Math.min(1024, body.length - offset));
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void downloadedFileIsSigned() throws Exception {
        // attach true puts the downloaded bytes inside the CMS, and the last assertion reads them
        // back and compares them with FILE.
        CompletableFuture<String> future = request("{\"type\":\"binary\",\"upload_url\":\"" + base + "/file\",\"attach\":true,\"has_timestamp\":false}");
        sign(p12, "secret1");
        JSONObject response = response(future);
        // Success is shown here by the absence of an errorCode key.
        assertFalse(response.has("errorCode"));
        verifyCms(response.getString("result"), null);
        assertArrayEquals(FILE, (byte[]) new CMSSignedData(Base64.getDecoder().decode(response.getString("result"))).getSignedContent().getContent());
    }

    @Test
    void downloadedXmlIsSignedAsUtf8() throws Exception {
        CompletableFuture<String> future = request("{\"type\":\"xml\",\"source\":\"remote\",\"upload_url\":\"" + base + "/doc.xml\"}");
        sign(p12, "secret1");
        // The signature's parent must be the downloaded doc element, and the Cyrillic text must
        // come through unchanged, which holds only if the bytes were decoded as UTF-8.
        Node doc = SignTest.validXmlSignature(response(future).getString("result")).getParentNode();
        assertEquals("doc", doc.getNodeName());
        assertEquals("Привет", doc.getFirstChild().getTextContent());
    }

    @Test
    void fileOverTwentyMegabytesOrUnreachableShowsItsError() throws Exception {
        // Each row pairs an address with the message key its error dialog must show.
        String[][] cases = {{base + "/big", "MAX_FILE_SIZE_EXCEEDED"}, {"http://127.0.0.1:1/file", "DOWNLOAD_FILE_EXCEPTION"}};
        for (String[] c : cases) {
            CompletableFuture<String> future = request("{\"type\":\"binary\",\"upload_url\":\"" + c[0] + "\",\"has_timestamp\":false}");
            sign(p12, "secret1");
            MessageDialog message = showing(MessageDialog.class);
            awaitLabel(message, text(c[1]));
            // Cancelling the error message ends the request, and the future then completes with
            // the CANCEL response.
            click(message, "form.cancel_button");
            assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
        }
    }

    @Test
    void emptyAddressEndsWithoutDownload() throws Exception {
        // With an empty address the request must end as CANCEL and the counter must not move,
        // which proves no download was attempted.
        int before = requests.get();
        CompletableFuture<String> future = request("{\"type\":\"binary\",\"upload_url\":\"\"}");
        sign(p12, "secret1");
        assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
        assertEquals(before, requests.get());
    }

    @Test
    void slowDownloadShowsItsProgressAndCancelStopsIt() throws Exception {
        CompletableFuture<String> future = request("{\"type\":\"binary\",\"upload_url\":\"" + base + "/slow\",\"has_timestamp\":false}");
        sign(p12, "secret1");
        DownLoadDialog download = showing(DownLoadDialog.class);
        // The predicate accepts any bar, so this takes the first JProgressBar in the dialog.
        JProgressBar progress = find(download, JProgressBar.class, p -> true);
        // Waiting for a non-zero value and then checking that it is below the maximum makes sure
        // the cancel happens in the middle of the transfer.
        await("progress", () -> progress.getValue() > 0);
        assertTrue(progress.getValue() < progress.getMaximum());
        click(download, "button.cancel");
        MessageDialog message = showing(MessageDialog.class);
        awaitLabel(message, text("CANCEL"));
        // By the time the CANCEL message shows, the download dialog has already closed.
        assertFalse(download.isShowing());
        click(message, "form.cancel_button");
        assertEquals("{\"errorCode\":\"CANCEL\"}", future.get());
    }
}
