package com.syvero.tv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Serves one upload page on address under a random token, so a phone on the same network can
 * send an image or video wallpaper. Each upload is saved in files/phone-uploads and handed to the
 * listener; the phone's request waits for the listener's outcome and reports it.
 */
final class LocalTransferServer {
    interface UploadListener {
        /** Called on the request thread; exactly one of onApplied or onFailed should run. */
        void onUpload(File file, boolean videoWallpaper, Runnable onApplied, Runnable onFailed);
    }

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>Send a wallpaper</title></head>"
            + "<body style=\"font-family:sans-serif;margin:24px\">"
            + "<h2>Send a wallpaper to the TV</h2>"
            + "<p><input id=\"file\" type=\"file\" accept=\"image/*,video/*\"></p>"
            + "<p><button id=\"send\">Send</button></p><p id=\"status\"></p>"
            + "<script>"
            + "var button=document.getElementById('send'),message=document.getElementById('status');"
            + "button.onclick=function(){"
            + "var file=document.getElementById('file').files[0];"
            + "if(!file){message.textContent='Choose an image or video first.';return;}"
            + "button.disabled=true;message.textContent='Sending...';"
            + "fetch(location.pathname,{method:'POST',"
            + "headers:{'Content-Type':file.type||'application/octet-stream'},body:file})"
            + ".then(function(r){return r.text();})"
            + ".then(function(t){message.textContent=t;},"
            + "function(){message.textContent='Upload failed: the TV could not be reached.';})"
            + ".then(function(){button.disabled=false;});};"
            + "</script></body></html>";

    private final File uploadDir;
    private final File currentUploadFile;
    private final UploadListener listener;
    private final String token;
    private final NanoHTTPD http;
    // Guards closed and every Outcome; request threads wait on it.
    private final Object lock = new Object();
    private boolean closed;

    LocalTransferServer(File filesDir, File currentUploadFile, InetAddress address, UploadListener listener) {
        this.uploadDir = new File(filesDir, "phone-uploads");
        this.currentUploadFile = currentUploadFile;
        this.listener = listener;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte value : random) hex.append(String.format(Locale.US, "%02x", value));
        token = hex.toString();
        // Port 0 lets the system pick a free port; getPort reads it back after start.
        http = new NanoHTTPD(address.getHostAddress(), 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Response response = respond(session);
                // A refused upload leaves its body unread; closing the connection keeps those
                // bytes from being parsed as a next request.
                response.closeConnection(true);
                return response;
            }
        };
    }

    void start() throws IOException {
        // Daemon threads, so a forgotten server cannot keep the process alive.
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    int getPort() {
        return http.getListeningPort();
    }

    String getToken() {
        return token;
    }

    void close() {
        // Waiting requests are released first, so stop() does not leave them blocked.
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
        http.stop();
    }

    private Response respond(IHTTPSession session) {
        if (!session.getUri().equals("/" + token)) {
            return text(Status.NOT_FOUND, "Not found");
        }
        if (session.getMethod() == Method.GET) {
            return NanoHTTPD.newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_HTML + "; charset=utf-8", PAGE);
        }
        if (session.getMethod() != Method.POST) {
            return text(Status.METHOD_NOT_ALLOWED, "Method not allowed");
        }
        String type = session.getHeaders().get("content-type");
        type = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.US);
        if (!type.startsWith("image/") && !type.startsWith("video/")) {
            return text(Status.UNSUPPORTED_MEDIA_TYPE, "Upload failed: only images and videos can be sent.");
        }
        long length;
        try {
            length = Long.parseLong(session.getHeaders().get("content-length"));
        } catch (NumberFormatException missing) {
            // Also covers a chunked body, which has no content-length.
            return text(Status.LENGTH_REQUIRED, "Upload failed: the file size is unknown.");
        }
        if (length <= 0) return text(Status.BAD_REQUEST, "Upload failed: the file is empty.");
        // The same cap the app applies to wallpapers imported with the system picker.
        if (length > WallpaperController.MAX_IMPORTED_WALLPAPER_BYTES) return text(Status.PAYLOAD_TOO_LARGE, "Upload failed: the file is too large.");
        File file;
        try {
            file = receive(session.getInputStream(), length);
        } catch (IOException receiveFailed) {
            return text(Status.INTERNAL_ERROR, "Upload failed: the file could not be received.");
        }
        if (awaitOutcome(file, type.startsWith("video/"))) return text(Status.OK, "Wallpaper applied");
        return text(Status.INTERNAL_ERROR, "Upload failed: the TV could not use this file.");
    }

    // Copies exactly length bytes into a fresh file; a short or failed copy leaves no file.
    private File receive(InputStream in, long length) throws IOException {
        if (!uploadDir.isDirectory() && !uploadDir.mkdirs()) throw new IOException("No upload directory");
        File file = File.createTempFile("upload-", "", uploadDir.getCanonicalFile());
        boolean complete = false;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long remaining = length;
            while (remaining > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new IOException("Upload ended early");
                out.write(buffer, 0, read);
                remaining -= read;
            }
            complete = true;
        } finally {
            if (!complete) file.delete();
        }
        return file;
    }

    /**
     * Returns true only if onApplied ran before close. The file work follows the listener's real
     * outcome even after the reply: onFailed deletes the upload and onApplied removes older ones,
     * whichever runs first; later calls are ignored.
     */
    private boolean awaitOutcome(File file, boolean video) {
        Outcome outcome = new Outcome();
        Runnable onApplied = () -> {
            if (outcome.finish(true)) removeOlderUploads(file);
        };
        Runnable onFailed = () -> {
            if (outcome.finish(false)) file.delete();
        };
        synchronized (lock) {
            if (closed) {
                onFailed.run();
                return false;
            }
        }
        try {
            listener.onUpload(file, video, onApplied, onFailed);
        } catch (RuntimeException listenerFailed) {
            onFailed.run();
        }
        synchronized (lock) {
            try {
                while (!outcome.done && !closed) lock.wait();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
            return outcome.done && outcome.applied;
        }
    }

    // Keeps the applied file and currentUploadFile.
    private void removeOlderUploads(File applied) {
        File[] files = uploadDir.listFiles();
        if (files == null) return;
        for (File candidate : files) {
            try {
                File canonical = candidate.getCanonicalFile();
                if (canonical.equals(applied) || !canonical.isFile() ||
                        (currentUploadFile != null && canonical.equals(currentUploadFile.getCanonicalFile()))) {
                    continue;
                }
                candidate.delete();
            } catch (IOException unresolved) {
                // A file whose path cannot be resolved is kept rather than risk the wrong one.
            }
        }
    }

    private static Response text(Status status, String message) {
        return NanoHTTPD.newFixedLengthResponse(status, TEXT, message);
    }

    private final class Outcome {
        boolean done;
        boolean applied;

        boolean finish(boolean success) {
            synchronized (lock) {
                if (done) return false;
                done = true;
                applied = success;
                lock.notifyAll();
                return true;
            }
        }
    }
}
