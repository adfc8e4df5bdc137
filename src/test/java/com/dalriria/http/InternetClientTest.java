/*
 * Drives real downloads through InternetClient against a stub HTTP server and checks each result
 * type: string bodies from GET and POST, a saved file with its progress, a decoded image, error
 * results and cancellation. Each test starts a request, then spins the main looper with await
 * until the listener has filled an AtomicReference. This is needed because results are delivered
 * through that looper, and under Robolectric its queued messages run only when idle is called.
 * deliveredOn is shared with downloadString, so a test can check which thread the listener ran on.
 */
package com.dalriria.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InternetClientTest {

    private static final String FEED = "http://www.videoportal.example/ApiGameFront/";
    private static final String MEDIA = "http://video1.videoportal.example/dnet/media/";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener and read by the test, hence an atomic reference.
     */
    private final AtomicReference<Thread> deliveredOn = new AtomicReference<Thread>();

    @Before
    public void startServer() throws Exception {
        StubServer.ensureStarted();
    }

    /** Runs the main looper, where results are delivered, until one has come. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // A 20-second limit turns a lost result into a failure rather than a hang.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no result");
            }
            // idle runs the messages already posted to the main looper, where results arrive; the
            // short sleep gives the pool thread time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private WebStringResult downloadString(WebRequest request) throws InterruptedException {
        AtomicReference<WebStringResult> result = new AtomicReference<WebStringResult>();
        // A lambda can stand in for the listener only because OnDownloadStringCompletedListener
        // has a single abstract method.
        request.downloadStringAsync(r -> {
            deliveredOn.set(Thread.currentThread());
            result.set(r);
        });
        return await(result);
    }

    @Test
    public void aGetDeliversTheBodyOnTheThreadThatAskedForIt() throws Exception {
        WebStringResult result = downloadString(InternetClient.createGet(FEED + "gamesearch?gameTitle=ledger", context));
        assertTrue(result.isSuccess());
        assertEquals(200, result.getStatusCode());
        assertTrue(result.getString().contains("<GameName>Kingdom Ledger</GameName>"));
        // The listener ran on the main looper's thread, the one that called downloadStringAsync,
        // not on a pool thread.
        assertSame(Looper.getMainLooper().getThread(), deliveredOn.get());
    }

    @Test
    public void aPostSendsItsParameters() throws Exception {
        HttpPostRequest post = InternetClient.createPost(FEED + "gamesearch", context);
        post.addParameter("gameTitle", "Dragon's");
        WebStringResult result = downloadString(post);
        assertTrue(result.isSuccess());
        assertTrue(result.getString().contains("<GameName>Dragon's Ledger</GameName>"));
        // The absence of Kingdom Ledger shows the server filtered on the posted title rather than
        // returning every game.
        assertFalse(result.getString().contains("Kingdom Ledger"));
        // The stub records each request as method, host and path, which shows this one went out as
        // a POST.
        assertTrue(StubServer.REQUESTS.contains("POST www.videoportal.example/ApiGameFront/gamesearch"));
    }

    @Test
    public void aFileIsSavedAndItsProgressReported() throws Exception {
        // A CopyOnWriteArrayList allows adds from the listener while the test thread reads the
        // list.
        List<WebFileProgressResult> progress = new CopyOnWriteArrayList<WebFileProgressResult>();
        AtomicReference<WebFileResult> result = new AtomicReference<WebFileResult>();
        InternetClient.createGet(MEDIA + "videos/5048_360.mp4", context).downloadFileAsync(new OnDownloadFileListener() {
            @Override
            public void OnProgressUpdatedResult(WebFileProgressResult p) {
                progress.add(p);
            }

            @Override
            public void OnWebFileCompletedResult(WebFileResult r) {
                result.set(r);
            }
        });
        WebFileResult file = await(result);
        assertTrue(file.isSuccess());
        assertTrue(file.getFile().getName().endsWith(".mp4"));
        byte[] expected = "placeholder video 5048 at 360p\n".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, Files.readAllBytes(file.getFile().toPath()));
        // The last update must report the whole file: 100 percent and a total equal to the file's
        // byte count.
        assertEquals(100, progress.get(progress.size() - 1).getPercentDownloaded());
        assertEquals(expected.length, progress.get(progress.size() - 1).getTotalAmountDownloaded());
    }

    private WebImageResult downloadImage(String url) throws InterruptedException {
        AtomicReference<WebImageResult> result = new AtomicReference<WebImageResult>();
        InternetClient.createGet(url, context).downloadImageAsync(new OnDownloadImageListener() {
            @Override
            public void OnProgressUpdatedResult(WebFileProgressResult p) {
            }

            @Override
            public void OnWebImageCompletedResult(WebImageResult r) {
                result.set(r);
            }
        });
        return await(result);
    }

    @Test
    public void anImageIsDecoded() throws Exception {
        WebImageResult image = downloadImage(MEDIA + "boxart/101.png");
        assertTrue(image.isSuccess());
        // 60 by 90 pixels confirms the bytes were decoded into a bitmap of the served image's
        // size.
        assertEquals(60, image.getImage().getWidth());
        assertEquals(90, image.getImage().getHeight());

        // An image whose server can't be reached is told as failed once the retries are spent.
        WebImageResult unreachable = downloadImage("http://nowhere.videoportal.example/boxart/101.png");
        assertFalse(unreachable.isSuccess());
        assertNull(unreachable.getImage());
    }

    @Test
    public void aMissingPathOrHostDeliversAnErrorResult() throws Exception {
        WebStringResult missing = downloadString(InternetClient.createGet(MEDIA + "boxart/999.png", context));
        assertFalse(missing.isSuccess());
        // A 404 is still a response, so its code is kept while success is false and no body is
        // given.
        assertEquals(404, missing.getStatusCode());
        assertNull(missing.getString());

        WebStringResult unknownHost = downloadString(InternetClient.createGet("http://nowhere.videoportal.example/", context));
        assertFalse(unknownHost.isSuccess());
        // No response at all leaves the status code at 0.
        assertEquals(0, unknownHost.getStatusCode());
    }

    @Test
    public void aCancelledRequestDeliversNothing() throws Exception {
        AtomicReference<WebStringResult> result = new AtomicReference<WebStringResult>();
        // A server that takes the request and answers only after it has been cancelled.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            HttpGetRequest get = InternetClient.createGet("http://www.videoportal.example:" + slow.getLocalPort() + "/slow", context);
            get.downloadStringAsync(result::set);
            // accept blocks until the client connects, so the job is known to be under way before
            // the cancel.
            try (Socket connection = slow.accept()) {
                InputStream request = connection.getInputStream();
                // Reading the request first means the cancel happens while the client waits for
                // the reply, not before it has sent anything.
                request.read(new byte[1024]);
                InternetClient.cancelRequest(get.getThreadName());
                // The reply is a complete, valid response, so a result would arrive unless
                // cancelling suppresses it.
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
            }
            // Unlike await, this waits the full 2 seconds, because the point is that nothing
            // arrives.
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        assertNull(result.get());
    }
}
