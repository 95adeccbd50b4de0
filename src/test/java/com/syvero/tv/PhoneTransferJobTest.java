/*
 * Drives the launcher's phone-transfer dialog end to end under Robolectric.
 * LocalTransferServerTest.send plays the phone's HTTP client, and the LoopbackNetwork shadow pins
 * the server's address to loopback. The first test opens the dialog through Settings and the
 * wallpaper page, reads the URL it shows, and fetches the page. It then posts a PNG from a
 * separate thread while pumping the wallpaper executor and main looper, closes the dialog, and
 * expects the next connection to fail. The second test advances the main looper's clock ten
 * minutes and expects the dialog to close with a timeout toast.
 */
package com.syvero.tv;

import static com.syvero.tv.TestDevice.click;
import static com.syvero.tv.TestDevice.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: "From phone" in the gallery, with a plain HTTP client on loopback as the phone's browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "com.syvero.tv",
        shadows = PhoneTransferJobTest.LoopbackNetwork.class)
public class PhoneTransferJobTest {
    /** Stands in for the TV's network: the server is reached on this machine's loopback address only. */
    @Implements(className = "com.syvero.tv.WallpaperController", isInAndroidSdk = false)
    public static class LoopbackNetwork {
        @Implementation
        protected InetAddress findLocalIpv4Address() {
            return InetAddress.getLoopbackAddress();
        }
    }

    @Test
    public void fromPhoneServesTheUploadPageAppliesTheUploadAndStopsOnClose() throws Exception {
        MainActivity activity = startLauncher();
        click(activity, "home-settings");
        click(activity, "settings-wallpaper");
        click(activity, "wallpaper-transfer");

        // The dialog the transfer click showed; the cast holds only if it is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // Finds the text view by its URL prefix: with loopback pinned the host is fixed, while the
        // port can differ from run to run.
        dialog.getWindow().getDecorView().findViewsWithText(found, "http://127.0.0.1:", View.FIND_VIEWS_WITH_TEXT);
        String url = ((android.widget.TextView) found.get(0)).getText().toString();
        // The URL must be the host, a numeric port and one path segment of exactly 32 lowercase
        // hex digits; the URL itself is the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{32}"));
        // A 200 on GET shows the server is listening before any upload is tried.
        assertEquals(200, LocalTransferServerTest.send(url, "GET", null, null).code);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 ARGB PNG is the upload body.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The upload gets its own thread because send blocks until the server answers, and that
        // answer waits on work only this test thread pumps.
        ExecutorService phone = Executors.newSingleThreadExecutor();
        Future<Integer> upload = phone.submit(
                () -> LocalTransferServerTest.send(url, "POST", "image/png", png.toByteArray()).code);
        // The upload is applied on the main thread and decoded on the wallpaper thread; both run here
        // until the phone has its answer.
        long deadline = System.currentTimeMillis() + 20000;
        // Each round waits on an empty wallpaper task so earlier wallpaper work has finished, runs
        // the main looper's pending messages, then sleeps 20 ms. If the server never answers, the
        // 20-second deadline ends the loop and the one-second get below fails.
        while (!upload.isDone() && System.currentTimeMillis() < deadline) {
            activity.wallpaperExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(200, (int) upload.get(1, TimeUnit.SECONDS));
        phone.shutdown();
        // A stored file shows the uploaded image became the current wallpaper.
        assertNotNull(activity.wallpaperController.getCurrentPhoneUploadWallpaperFile());

        // The negative button closes the dialog; idling runs whatever the click queued on the main
        // thread.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Only an IOException on a fresh GET passes; any answer at all fails the test.
        try {
            LocalTransferServerTest.send(url, "GET", null, null);
            fail("the server still answers after Close");
        } catch (IOException expected) {
            // Connection refused: the server is stopped.
        }
    }

    @Test
    public void transferStopsByItselfAfterTenMinutes() throws Exception {
        MainActivity activity = startLauncher();
        // Opens the gallery directly instead of clicking through Settings.
        activity.wallpaperController.showWallpaperGallery();
        click(activity, "wallpaper-transfer");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // idleFor advances the paused main looper's clock by ten minutes and runs every message
        // due in that span, so the transfer's timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.transfer_timed_out), ShadowToast.getTextOfLatestToast());
    }
}
