/*
 * Checks the rules behind wallpaper switching and importing, using a fake store, Robolectric
 * content providers and a launcher on a television-shaped device. The transaction tests run commit
 * and fail against the Store fake, then read back the saved URIs and the released grants. The
 * import tests hand a source to the controller, let WallpaperJobsTest.settle run the queued work,
 * then check the latest toast and the import folder. The last test reads the controller's priority
 * for a spread of interface names.
 */
package com.syvero.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the wallpaper jobs rest on, where a fault would not show in WallpaperJobsTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WallpaperRulesTest {
    /**
     * OLD is the URI stored before a switch and NEW the one being switched to.
     */
    private static final String OLD = "content://picker/old.png";
    private static final String NEW = "content://picker/new.png";

    /** Stands in for the preferences and the content resolver's grants. */
    private static final class Store implements WallpaperSwitchTransaction.Store {
        String image;
        String video;
        boolean saveFails;
        final List<String> released = new ArrayList<>();

        @Override
        public String getImageUri() {
            return image;
        }

        @Override
        public String getVideoUri() {
            return video;
        }

        @Override
        public boolean save(String uri, boolean isVideo) {
            // Failing before writing leaves the previous URIs in place, so a retry still finds OLD
            // to retire.
            if (saveFails) return false;
            image = isVideo ? null : uri;
            video = isVideo ? uri : null;
            return true;
        }

        @Override
        public void releaseReadPermission(String uri) {
            released.add(uri);
        }
    }

    @Test
    public void aSwitchCommitsOnceAndAFailedSaveStaysPending() {
        Store store = new Store();
        store.image = OLD;
        int[] applied = new int[1];
        WallpaperSwitchTransaction transaction = new WallpaperSwitchTransaction(
                NEW, true, true, () -> applied[0]++, () -> { throw new AssertionError("failed"); });
        // While the save fails, commit must return false, stay pending and not run the applied
        // callback.
        store.saveFails = true;
        assertFalse(transaction.commit(store));
        assertTrue(transaction.isPending());
        assertEquals(0, applied[0]);

        store.saveFails = false;
        assertTrue(transaction.commit(store));
        assertEquals(NEW, store.video);
        // After the commit, a second commit and a later fail both return false, so the callback
        // runs once and the throwing failure callback never runs.
        assertFalse(transaction.commit(store));
        assertFalse(transaction.fail(store));
        assertEquals(1, applied[0]);
        // OLD was the image, so switching to a video retires it and releases its grant once.
        assertEquals(List.of(OLD), store.released);
    }

    @Test
    public void onlyRetiredAndAbandonedGrantsAreReleased() {
        Store store = new Store();
        store.image = OLD;
        store.video = OLD;
        // Image and video both hold OLD, yet only one release is expected.
        new WallpaperSwitchTransaction(NEW, false, true, null, null).commit(store);
        assertEquals(List.of(OLD), store.released);

        store.released.clear();
        // NEW is already stored, so this commit retires nothing, and failing a switch to the
        // stored NEW must keep its grant.
        new WallpaperSwitchTransaction(NEW, false, true, null, null).commit(store);
        new WallpaperSwitchTransaction(NEW, true, true, null, null).fail(store);
        // With the third argument false, failing keeps OLD's grant; with it true, the abandoned
        // OLD, no longer stored, is released.
        new WallpaperSwitchTransaction(OLD, false, false, null, null).fail(store);
        assertEquals(List.of(), store.released);
        WallpaperSwitchTransaction abandoned = new WallpaperSwitchTransaction(OLD, false, true, null, null);
        abandoned.fail(store);
        assertEquals(List.of(OLD), store.released);
        // A failed transaction cannot commit afterwards.
        assertFalse(abandoned.commit(store));
    }

    @Test
    public void aSourceDeclaredOver512MiBIsRefused() throws Exception {
        Robolectric.setupContentProvider(WallpaperJobsTest.Picked.class, WallpaperJobsTest.Picked.AUTHORITY);
        MainActivity activity = TestDevice.startLauncher();
        activity.wallpaperController.importSelectedWallpaper(Uri.parse(
                "content://" + WallpaperJobsTest.Picked.AUTHORITY + "/huge.mp4?size=536870913"), true);
        WallpaperJobsTest.settle(activity);
        assertEquals(activity.getString(R.string.wallpaper_import_too_large), ShadowToast.getTextOfLatestToast());
        // listFiles returns null for a missing folder, so this check also needs the folder to
        // exist, empty.
        assertArrayEquals(new File[0], new File(activity.getFilesDir(), "imported-wallpapers").listFiles());
    }

    @Test
    public void aPartialCopyIsDeletedWhenReadingFails() throws Exception {
        MainActivity activity = TestDevice.startLauncher();
        Uri source = Uri.parse("content://picker/cut-off.png");
        // The first bulk read reports 100 bytes and the next throws, so reading fails partway
        // through the copy.
        shadowOf(activity.getContentResolver()).registerInputStream(source, new InputStream() {
            private boolean sent;

            @Override
            public int read() {
                return 0;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (sent) throw new IOException("connection lost");
                sent = true;
                return 100;
            }
        });
        activity.wallpaperController.importSelectedWallpaper(source, false);
        WallpaperJobsTest.settle(activity);
        assertEquals(activity.getString(R.string.wallpaper_import_read_failed), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new File[0], new File(activity.getFilesDir(), "imported-wallpapers").listFiles());
    }

    @Test
    public void theTransferServerPrefersWifiThenEthernetAndSkipsTunnelsAndLoopback() {
        WallpaperController controller = Robolectric.buildActivity(MainActivity.class).get().wallpaperController;
        String[] names = {"wlan0", "eth0", "enp3s0", "usb0", "tun0", "vpn1", "lo", "rmnet_data0", "p2p0", "dummy0"};
        int[] priorities = new int[names.length];
        for (int index = 0; index < names.length; index++) priorities[index] = controller.interfacePriority(names[index]);
        // Lower numbers are preferred: wlan0 0, eth0 and enp3s0 1, usb0 2, and each other name
        // here, tunnels and loopback included, 10.
        assertArrayEquals(new int[] {0, 1, 1, 2, 10, 10, 10, 10, 10, 10}, priorities);
    }
}
