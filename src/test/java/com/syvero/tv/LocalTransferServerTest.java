/*
 * Plain JUnit tests that start a LocalTransferServer on the loopback address with a fresh
 * temporary root and a lambda UploadListener, then talk to it through HttpURLConnection via send.
 * The listener stands in for the app: it records the saved file and the video flag and calls
 * onApplied or onFailed, or neither, to choose the outcome the server reports. The server field
 * holds the one server started per test, and tearDown closes it. Tests check status codes, reply
 * text, and which files remain under phone-uploads.
 */
package com.syvero.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the server over loopback with HttpURLConnection standing in for the phone's browser.
 */
public class LocalTransferServerTest {
    /**
     * Each test gets its own root directory, deleted afterwards, so files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalTransferServer server;

    @After
    public void tearDown() {
        // The field stays null when a test never reached start.
        if (server != null) server.close();
    }

    @Test
    public void pageIsServedOnlyUnderTheToken() throws Exception {
        // Any upload reaching this listener fails the test.
        start(null, (file, video, onApplied, onFailed) -> fail("no upload expected"));

        Reply page = request("GET", "/" + server.getToken(), null, null);
        assertEquals(200, page.code);
        assertTrue(page.contentType.startsWith("text/html"));
        assertTrue(page.body.contains("type=\"file\" accept=\"image/*,video/*\""));

        // Both a wrong path and the bare root must answer 404.
        assertEquals(404, request("GET", "/wrong", null, null).code);
        assertEquals(404, request("GET", "/", null, null).code);
    }

    @Test
    public void appliedUploadsReachTheListenerAndReplaceOlderUploads() throws Exception {
        // current.png stands for the upload already in use and is passed as currentUpload; it must
        // survive the new uploads.
        File uploads = new File(folder.getRoot(), "phone-uploads");
        assertTrue(uploads.mkdirs());
        File current = new File(uploads, "current.png");
        Files.write(current.toPath(), new byte[] {9});
        List<File> files = new ArrayList<>();
        List<Boolean> videos = new ArrayList<>();
        start(current, (file, video, onApplied, onFailed) -> {
            files.add(file);
            videos.add(video);
            onApplied.run();
        });

        byte[] image = {1, 2, 3, 4};
        Reply first = request("POST", "/" + server.getToken(), "image/png", image);
        assertEquals(200, first.code);
        assertEquals("Wallpaper applied", first.body);
        // Compared in canonical form so a temporary directory reached through a symlink does not
        // break the equality.
        assertEquals(uploads.getCanonicalFile(), files.get(0).getParentFile());
        assertFalse(videos.get(0));
        assertArrayEquals(image, Files.readAllBytes(files.get(0).toPath()));

        // The video/mp4 type sets the video flag; once this upload is applied, the earlier upload
        // from this server is deleted while the new file and current.png stay.
        Reply second = request("POST", "/" + server.getToken(), "video/mp4", new byte[] {5, 6});
        assertEquals(200, second.code);
        assertTrue(videos.get(1));
        assertNotEquals(files.get(0), files.get(1));
        assertTrue(files.get(1).isFile());
        assertFalse(files.get(0).exists());
        assertTrue(current.isFile());
    }

    @Test
    public void failedUploadIsReportedAndDeleted() throws Exception {
        List<File> files = new ArrayList<>();
        start(null, (file, video, onApplied, onFailed) -> {
            files.add(file);
            onFailed.run();
        });

        // The listener reports failure, so the reply must be an error starting "Upload failed" and
        // the saved file must be gone.
        Reply reply = request("POST", "/" + server.getToken(), "image/jpeg", new byte[] {1});
        assertTrue(reply.code >= 400);
        assertTrue(reply.body.startsWith("Upload failed"));
        assertEquals(1, files.size());
        assertFalse(files.get(0).exists());
    }

    @Test
    public void uploadsThatAreNotMediaOrAreEmptyNeverReachTheListener() throws Exception {
        start(null, (file, video, onApplied, onFailed) -> fail("no upload expected"));

        // A non-media type is refused with 415 and an empty image body with 400, and neither
        // leaves a file behind.
        assertEquals(415, request("POST", "/" + server.getToken(), "text/plain", new byte[] {1}).code);
        assertEquals(400, request("POST", "/" + server.getToken(), "image/png", new byte[0]).code);
        File uploads = new File(folder.getRoot(), "phone-uploads");
        assertTrue(!uploads.exists() || uploads.list().length == 0);
    }

    @Test
    public void closeReleasesAWaitingUploadAndStopsListening() throws Exception {
        CountDownLatch called = new CountDownLatch(1);
        // Never reports an outcome, so the upload waits until close releases it.
        start(null, (file, video, onApplied, onFailed) -> called.countDown());
        ExecutorService phone = Executors.newSingleThreadExecutor();
        try {
            // The upload runs on its own thread because its request blocks until close releases
            // it.
            Future<Reply> upload = phone.submit(() -> request("POST", "/" + server.getToken(), "image/png", new byte[] {1}));
            assertTrue(called.await(5, TimeUnit.SECONDS));

            server.close();
            // Released as failed: either the failure reply arrives or the connection is dropped.
            try {
                assertTrue(upload.get(5, TimeUnit.SECONDS).code >= 400);
            } catch (java.util.concurrent.ExecutionException dropped) {
                assertTrue(dropped.getCause() instanceof IOException);
            }
            // Polling for request threads checks that close also ends the threads serving
            // requests.
            assertTrue("request thread still running", requestThreadsEnd());
            try {
                // The token is still read after close; only the connection attempt is expected to
                // fail.
                request("GET", "/" + server.getToken(), null, null);
                fail("closed server still answered");
            } catch (IOException refused) {
                // Expected: nothing listens on the port any more.
            }
        } finally {
            phone.shutdownNow();
        }
    }

    /**
     * Builds the server on the temporary root bound to loopback and starts it; the port is read
     * later through getPort.
     */
    private void start(File currentUpload, LocalTransferServer.UploadListener listener) throws IOException {
        server = new LocalTransferServer(folder.getRoot(), currentUpload, InetAddress.getLoopbackAddress(), listener);
        server.start();
    }

    // NanoHTTPD names its per-request threads this way; they must all end after close.
    private static boolean requestThreadsEnd() throws InterruptedException {
        // Polls up to 50 times with 100 ms sleeps, about five seconds, and returns true on the
        // first poll that finds no such thread.
        for (int attempt = 0; attempt < 50; attempt++) {
            boolean running = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().startsWith("NanoHttpd Request Processor"));
            if (!running) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private Reply request(String method, String path, String type, byte[] body) throws IOException {
        return send("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + path,
                method, type, body);
    }

    /** The phone's browser; the tests give it loopback addresses only. */
    static Reply send(String url, String method, String type, byte[] body) throws IOException {
        // NO_PROXY keeps every request on loopback whatever proxy the JVM is configured with.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A body, even an empty array, is sent with a fixed length, so the server gets a
            // Content-Length and no chunked encoding; the 400 test for an empty image depends on
            // this.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the error stream is read
            // instead; it can be null when there is no body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(bytes);
                }
            }
            // The body is decoded as UTF-8, and is an empty string when no stream was available.
            return new Reply(code, connection.getContentType(), bytes.toString(StandardCharsets.UTF_8));
        } finally {
            // Disconnecting in finally frees the connection even when writing or reading throws.
            connection.disconnect();
        }
    }

    /**
     * One response: status code, Content-Type header (null when absent), and body text.
     */
    static final class Reply {
        final int code;
        final String contentType;
        final String body;

        Reply(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
