/*
 * Exercises the wallpaper gallery, the image picker and the video picker through MainActivity,
 * answering the document picker with content URIs backed by files in the cache directory. Picked
 * serves the size column for those URIs, and picked registers their byte streams with the shadow
 * content resolver. pick follows a real picker's stop, result and resume order, then settle drains
 * the wallpaper executor. Assertions read the root background's preset, the first ImageView child
 * of root, a TextureView's alpha, the keep-screen-on flag and the values saved in the activity's
 * preferences.
 */
package com.syvero.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Wallpaper jobs 11-13 run through MainActivity as a user would: gallery, cards, pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WallpaperJobsTest {
    @Before
    public void setUp() {
        // Real Android's decoder returns null for data that is not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Registers Picked under its authority, so size queries for picked URIs reach it.
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
    }

    @Test
    public void presetsAreShownAppliedAndKept() throws Exception {
        MainActivity activity = TestDevice.startLauncher();
        openGallery(activity);
        // view throws for a missing tag, so this loop checks that every preset has a card, and the
        // count then rules out extra cards.
        for (WallpaperPreset preset : WallpaperPreset.ALL) view(activity, "wallpaper-card-" + preset.id);
        assertEquals(WallpaperPreset.ALL.length, cards(activity.content));
        String inUse = activity.getString(R.string.wallpaper_currently_used);
        // Dusk is expected in use on a fresh install.
        assertTrue(TestDevice.visibleTexts(view(activity, "wallpaper-card-dusk")).contains(inUse));

        // No looper idle follows the click, so the toast, background and in-use label must be in
        // place when performClick returns.
        view(activity, "wallpaper-card-forest").performClick();
        assertEquals("Forest applied", ShadowToast.getTextOfLatestToast());
        assertShowsPreset(activity, "forest", R.drawable.wallpaper_forest);
        assertTrue(TestDevice.visibleTexts(view(activity, "wallpaper-card-forest")).contains(inUse));
        assertFalse(TestDevice.visibleTexts(view(activity, "wallpaper-card-dusk")).contains(inUse));

        // A second launcher instance reads the saved choice, showing it lasts across starts.
        MainActivity next = TestDevice.startLauncher();
        assertShowsPreset(next, "forest", R.drawable.wallpaper_forest);
        openGallery(next);
        view(next, "wallpaper-card-dusk").performClick();
        // Artwork 0 means dusk is expected with no image view showing.
        assertShowsPreset(next, "dusk", 0);
        assertTrue(TestDevice.visibleTexts(view(next, "wallpaper-card-dusk")).contains(inUse));
    }

    @Test
    public void pickedImageIsCheckedCopiedSavedAndShownAtNextStart() throws Exception {
        ActivityController<MainActivity> launcher = launch();
        MainActivity activity = launcher.get();
        openGallery(activity);
        // A pick with grant flags is saved as its content URI, not copied.
        Uri granted = picked("granted.png", png(40, 30));
        pick(launcher, "wallpaper-image", granted, true);
        assertEquals(activity.getString(R.string.wallpaper_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(granted.toString(), saved(activity, WallpaperSwitchTransaction.KEY_IMAGE_WALLPAPER));
        assertShownWidth(activity, 40);

        byte[] copied = png(24, 16);
        // Without a grant the bytes are copied into files/imported-wallpapers, the saved value
        // becomes that file's URI, and no persisted permission is kept.
        pick(launcher, "wallpaper-image", picked("plain.png", copied), false);
        File copy = new File(Uri.parse(saved(activity, WallpaperSwitchTransaction.KEY_IMAGE_WALLPAPER)).getPath());
        assertEquals(new File(activity.getFilesDir(), "imported-wallpapers"), copy.getParentFile());
        assertArrayEquals(copied, Files.readAllBytes(copy.toPath()));
        assertShownWidth(activity, 24);
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

        // Undecodable bytes fail with the preserved message and an empty document fails as an
        // empty import; both times the saved copy and the 24-pixel image stay.
        pick(launcher, "wallpaper-image", picked("notes.png", "not an image".getBytes()), true);
        assertEquals(activity.getString(R.string.wallpaper_load_failed_preserved), ShadowToast.getTextOfLatestToast());
        pick(launcher, "wallpaper-image", picked("empty.png", new byte[0]), false);
        assertEquals(activity.getString(R.string.wallpaper_import_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(copy).toString(), saved(activity, WallpaperSwitchTransaction.KEY_IMAGE_WALLPAPER));
        assertShownWidth(activity, 24);

        // A leftover file in the import directory must be gone after the next start, leaving only
        // the saved copy.
        File stale = new File(copy.getParentFile(), "wallpaper-stale.img");
        Files.write(stale.toPath(), copied);
        MainActivity next = TestDevice.startLauncher();
        // Runs the new launcher's wallpaper work, so the image is decoded before its width is
        // checked.
        settle(next);
        assertShownWidth(next, 24);
        assertArrayEquals(new File[] {copy}, copy.getParentFile().listFiles());
    }

    @Test
    public void pickedVideoReplacesTheWallpaperOnlyOnceItPlays() throws Exception {
        ActivityController<MainActivity> launcher = launch();
        MainActivity activity = launcher.get();
        openGallery(activity);
        // The bytes are never decoded as video; the MediaInfo registered for this data source, a
        // 4000 ms duration with no preparation delay, sets how ShadowMediaPlayer behaves.
        Uri video = picked("clip.mp4", new byte[] {0, 0, 0, 24});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        pick(launcher, "wallpaper-video", video, true);
        // Nothing is saved until the new video view gets a surface and playback starts.
        assertNull(saved(activity, WallpaperSwitchTransaction.KEY_VIDEO_WALLPAPER));
        TextureView playing = giveSurface(activity);
        assertEquals(activity.getString(R.string.video_wallpaper_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(video.toString(), saved(activity, WallpaperSwitchTransaction.KEY_VIDEO_WALLPAPER));
        // Once playing, the view is fully opaque, the image view is gone and the window keeps the
        // screen on.
        assertEquals(1F, playing.getAlpha(), 0F);
        assertEquals(View.GONE, shownImage(activity).getVisibility());
        assertTrue(screenKeptOn(activity));

        Uri broken = picked("broken.mp4", new byte[] {1});
        // setDataSource throws for this source, so this candidate never plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, broken), new IOException("unplayable"));
        pick(launcher, "wallpaper-video", broken, true);
        TextureView failed = giveSurface(activity);
        assertEquals(activity.getString(R.string.video_play_failed_preserved), ShadowToast.getTextOfLatestToast());
        assertEquals(video.toString(), saved(activity, WallpaperSwitchTransaction.KEY_VIDEO_WALLPAPER));
        // The failed candidate is removed from root, while the earlier video stays visible and
        // saved.
        assertNull(failed.getParent());
        assertEquals(View.VISIBLE, playing.getVisibility());
        assertTrue(screenKeptOn(activity));
    }

    /** Declares a picked document's size, or the one in its "size" parameter, as a provider does. */
    public static final class Picked extends ContentProvider {
        /**
         * Must match the authority in picked's URIs and in the setUp registration.
         */
        static final String AUTHORITY = "com.syvero.tv.test.picked";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            // Only the SIZE column is returned, whatever the projection. A size query parameter
            // overrides the file length, so a test can declare a size that differs from the bytes;
            // Long.parseLong throws if it is not a number. With no such file, length is 0.
            String declared = uri.getQueryParameter("size");
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            cursor.addRow(new Object[] {declared != null ? Long.parseLong(declared) : file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The remaining provider operations do nothing and return null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A picked document. Its bytes are served through Robolectric's resolver stream registry: a
     * provider's ParcelFileDescriptor stream cannot be closed on Java 17 without --add-opens.
     */
    static Uri picked(String name, byte[] bytes) throws IOException {
        // The file sits in the cache directory under the URI's last segment, where Picked.query
        // reads its length, so the stream and the size come from one file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        Uri uri = Uri.parse("content://" + Picked.AUTHORITY + "/" + name);
        // Each open gets a fresh stream on the file; a missing file surfaces as
        // UncheckedIOException, since the supplier cannot throw checked exceptions.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException missing) {
                throw new UncheckedIOException(missing);
            }
        });
        return uri;
    }

    /** Lets the wallpaper thread finish (copy, then decode) and runs what it posted. */
    static void settle(MainActivity activity) throws Exception {
        // Each round waits on an empty task behind the wallpaper thread's queue, then runs what it
        // posted; three rounds allow for main-thread steps that queue more wallpaper work.
        for (int round = 0; round < 3; round++) {
            activity.wallpaperExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bitmap's width survives encoding, which assertShownWidth later checks.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static View view(MainActivity activity, String tag) {
        View view = activity.root.findViewWithTag(tag);
        // Unlike TestDevice.view, a missing tag fails here with the tag named.
        if (view == null) throw new AssertionError("no view tagged " + tag);
        return view;
    }

    private static void openGallery(MainActivity activity) {
        // Shows Settings directly, then clicks its wallpaper entry and idles so the gallery is
        // built.
        activity.settingsManageController.showSettings();
        view(activity, "settings-wallpaper").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> launch() throws Exception {
        // Returns the controller rather than the activity, so pick can drive lifecycle steps.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.waitForApps(launcher.get());
        return launcher;
    }

    /**
     * Clicks a picker button and answers it as the document picker does: the launcher is stopped
     * while the picker shows, and gets the result after onStart, just before onResume.
     */
    private static void pick(ActivityController<MainActivity> launcher, String button, Uri uri, boolean grant)
            throws Exception {
        MainActivity activity = launcher.get();
        view(activity, button).performClick();
        // Pause, stop and restart leave the activity started but not resumed, the state in which
        // the result is delivered.
        launcher.pause().stop().restart();
        Intent result = new Intent().setData(uri);
        // Read plus persistable grant is the case in which the image test expects the content URI
        // to be kept instead of copied.
        if (grant) {
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        // Answers the intent the click started; if the click started nothing for a result, this
        // throws.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        launcher.resume();
        settle(activity);
    }

    private static int cards(View view) {
        // Counts the view itself when its tag starts with wallpaper-card-, then adds matches below
        // it; String.valueOf turns a null tag into "null", which never matches.
        int count = String.valueOf(view.getTag()).startsWith("wallpaper-card-") ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                count += cards(((ViewGroup) view).getChildAt(index));
            }
        }
        return count;
    }

    private static String saved(MainActivity activity, String key) {
        // Null when the key was never written.
        return activity.getPrefs().getString(key, null);
    }

    private static ImageView shownImage(MainActivity activity) {
        // The first ImageView among root's direct children is taken as the wallpaper image; deeper
        // views are not searched.
        for (int index = 0; index < activity.root.getChildCount(); index++) {
            if (activity.root.getChildAt(index) instanceof ImageView) return (ImageView) activity.root.getChildAt(index);
        }
        throw new AssertionError("no wallpaper image view");
    }

    private static void assertShownWidth(MainActivity activity, int width) {
        ImageView image = shownImage(activity);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Throws ClassCastException unless the shown drawable is a BitmapDrawable.
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private static void assertShowsPreset(MainActivity activity, String id, int artwork) throws Exception {
        // Reads the private preset field by reflection; get fails unless root's background is an
        // AtmosphereDrawable.
        Field preset = AtmosphereDrawable.class.getDeclaredField("preset");
        preset.setAccessible(true);
        assertEquals(id, ((WallpaperPreset) preset.get(activity.root.getBackground())).id);
        ImageView image = shownImage(activity);
        assertEquals(artwork != 0 ? View.VISIBLE : View.GONE, image.getVisibility());
        // getCreatedFromResId is the shadow's record of the resource the drawable was loaded from.
        if (artwork != 0) assertEquals(artwork, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** The candidate TextureView gets the surface a real TextureView gets at its first draw. */
    private static TextureView giveSurface(MainActivity activity) throws Exception {
        TextureView candidate = null;
        // A TextureView child at alpha 0 is taken as the video waiting for its surface; when
        // several match, the last one wins.
        for (int index = 0; index < activity.root.getChildCount(); index++) {
            View child = activity.root.getChildAt(index);
            if (child instanceof TextureView && child.getAlpha() == 0F) candidate = (TextureView) child;
        }
        if (candidate == null) throw new AssertionError("no candidate video view");
        // Sets a SurfaceTexture and calls the listener by hand with a 1920 by 1080 size; this
        // throws if no listener is set.
        candidate.setSurfaceTexture(new SurfaceTexture(0));
        candidate.getSurfaceTextureListener().onSurfaceTextureAvailable(candidate.getSurfaceTexture(), 1920, 1080);
        settle(activity);
        return candidate;
    }

    private static boolean screenKeptOn(MainActivity activity) {
        // Tests the keep-screen-on bit in the window's attribute flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
