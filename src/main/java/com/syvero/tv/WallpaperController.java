/*
 * Runs the launcher's background: a preset AtmosphereDrawable with optional artwork, a user-chosen
 * image, or a muted looping video, plus the gallery page that picks among them and a phone-upload
 * session served over HTTP and advertised by a QR code. Every new image or video goes through
 * beginWallpaperSwitch as a PendingWallpaperSwitch. Images are decoded on host.wallpaperExecutor,
 * and videos must reach playback in a transparent TextureView before the choice is committed to
 * preferences and shown. Picks without a persistable grant are first copied into private storage
 * by importSelectedWallpaper. Two counters, wallpaperSwitchToken and wallpaperLoadToken, let late
 * background results see that they are stale, and worker results are posted back to host.handler
 * before they touch views or fields.
 */
package com.syvero.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Extends ContextWrapper over the host activity, so getString, getFilesDir and getContentResolver
 * resolve against it directly, while views and UI helpers come from host.
 */
final class WallpaperController extends ContextWrapper {
    /**
     * Request codes passed to startActivityForResult; handleActivityResult compares against them
     * to tell an image pick from a video pick and ignores any other code.
     */
    private static final int REQUEST_WALLPAPER = 2401;

    /**
     * Preference keys. The writes in applyPreset and in the store's save never leave both the
     * image key and the video key set. The preset key is kept separately and is what shows when
     * neither custom key holds a value.
     */
    private static final String KEY_WALLPAPER = "wallpaper_uri";

    private static final String KEY_VIDEO_WALLPAPER = "video_wallpaper_uri";

    private static final String KEY_PRESET_WALLPAPER = "preset_wallpaper";

    private static final int REQUEST_VIDEO_WALLPAPER = 2402;

    /**
     * Imports larger than 512 × 1024 × 1024 = 536,870,912 bytes are refused, first from the
     * provider's declared size and again while counting copied bytes.
     */
    static final long MAX_IMPORTED_WALLPAPER_BYTES = 512L * 1024L * 1024L;

    /**
     * The private-copy step of an import is abandoned after 300000 ms (five minutes). Validation
     * of a candidate switch separately gets 60000 ms (one minute) before it is failed.
     */
    private static final long WALLPAPER_IMPORT_TIMEOUT_MS = 300000L;

    private static final long WALLPAPER_SWITCH_TIMEOUT_MS = 60000L;

    /**
     * Owning activity: supplies preferences, the handler, the executor, the root and content
     * views, and the text and shape helpers used throughout.
     */
    final MainActivity host;

    /**
     * Centered status label created by attachLoadingOverlay; it stays null until then, so every
     * show or hide checks it first.
     */
    private TextView wallpaperLoadingView;

    /**
     * Dialog of the current transfer session; the upload callback and the timeout compare against
     * it to tell whether their session is still open.
     */
    private AlertDialog transferDialog;

    /**
     * Server behind the transfer dialog that is showing. Upload callbacks compare against it so
     * uploads reaching a replaced or closed server are reported as failed.
     */
    private LocalTransferServer transferServer;

    /**
     * Ten-minute expiry runnable for the current session; stopPhoneTransferServer removes it from
     * the handler.
     */
    private Runnable transferTimeout;

    /**
     * Root background drawable; setCurrentPreset retints it without rebuilding the layer stack.
     */
    private AtmosphereDrawable homeBackground;

    private ImageView wallpaperView;

    /**
     * Active video layer. commitPendingVideoSwitch replaces it with the candidate's TextureView,
     * so surface listeners compare against this field to ignore events from retired views.
     */
    private TextureView videoWallpaperView;

    private View scrimView;

    /**
     * Active player state, cleared together by releaseVideoPlayer. videoPlayerUri lets
     * startVideoWallpaper reuse a player that already holds the saved URI, and videoPrepared gates
     * the start, pause and resize calls that MediaPlayer only accepts after preparation.
     */
    private MediaPlayer videoPlayer;

    private String videoPlayerUri;

    private boolean videoPrepared;

    private Surface videoSurface;

    /**
     * URI whose saved-image decode is in flight; a repeated applySavedWallpaper for the same URI
     * returns early instead of queuing a second decode.
     */
    private String wallpaperLoadRequested;

    /**
     * Incremented whenever the image layer is replaced or reset. A saved-image decode applies its
     * bitmap only if the token still equals the value it was started with; otherwise it recycles
     * the bitmap.
     */
    private int wallpaperLoadToken;

    /**
     * Incremented to supersede any import or switch in progress. It is volatile because
     * copyWallpaperToPrivateStorage reads it on the executor thread to abort a copy midway.
     */
    private volatile int wallpaperSwitchToken;

    /**
     * URI currently shown by wallpaperView, or null when preset artwork or nothing is shown;
     * applySavedWallpaper uses it to skip decoding a URI that is already on screen.
     */
    private String wallpaperAppliedUri;

    /**
     * When set as a saved-image load finishes, applySavedWallpaper shows a success or failure
     * toast and clears it.
     */
    private boolean wallpaperSelectionPending;

    /**
     * The single switch under validation. Every callback checks identity against this field, so
     * late callbacks from a superseded or failed switch do nothing. It is nulled on commit and in
     * failPendingWallpaperSwitch.
     */
    private PendingWallpaperSwitch pendingWallpaperSwitch;

    /**
     * Future of the background copy, and the runnable that abandons it after the import timeout;
     * cancelPendingWallpaperImport clears both.
     */
    private Future<?> wallpaperImportTask;

    private Runnable wallpaperImportTimeout;

    /**
     * The pending switch that came from a phone upload, so closing the transfer session can fail
     * it with an upload-cancelled message. Each path that ends that switch clears it.
     */
    private PendingWallpaperSwitch phoneTransferPending;

    WallpaperController(MainActivity host) {
        super(host);
        this.host = host;
    }

    /**
     * Per-attempt state for one candidate. For a video it owns videoView, player and surface until
     * commitPendingVideoSwitch moves them into the active fields or failPendingWallpaperSwitch
     * releases them. clearWallpaperSwitchTimeout clears validationTimeout and validationTask.
     */
    final class PendingWallpaperSwitch {
        final WallpaperSwitchTransaction transaction;
        /**
         * Taken from beginWallpaperSwitch's announce flag. When false, both the success toast and
         * any failure message are suppressed.
         */
        final boolean showToast;
        TextureView videoView;
        MediaPlayer player;
        Surface surface;
        boolean prepared;
        Runnable validationTimeout;
        Future<?> validationTask;

        PendingWallpaperSwitch(WallpaperSwitchTransaction transaction, boolean showToast) {
            this.transaction = transaction;
            this.showToast = showToast;
        }
    }

    /**
     * Carries a user-facing message built from a string resource; importSelectedWallpaper shows
     * getMessage() directly as a toast.
     */
    static final class WallpaperImportException extends IOException {
        WallpaperImportException(String message) {
            super(message);
        }

        WallpaperImportException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Rebuilds host.content as the wallpaper page: a header with a return-to-settings button,
     * three action buttons (image, video, phone transfer), then preset cards in rows of
     * host.wallpaperColumnCount(). Compact screens stack the actions vertically and give every
     * card the full width instead of equal weights.
     */
    void showWallpaperGallery() {
        host.homePageController.dismissActiveAppPopup();
        boolean animateTransition = host.beginPageRender("wallpapers");
        host.content.removeAllViews();
        host.content.setPadding(host.dp(host.pageHorizontalPadding()), host.dp(38), host.dp(host.pageHorizontalPadding()), host.dp(30));
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heading = new LinearLayout(host);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.addView(host.text(getString(R.string.wallpaper_title), 30, 0xfff2f7f5, true));
        TextView subtitle = host.text(getString(R.string.wallpaper_description), 15, 0xffb2c3c0, false);
        subtitle.setPadding(0, host.dp(4), 0, 0);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(subtitle);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(host.taggedActionButton(getString(R.string.return_settings), "", host.settingsManageController::showSettings, "wallpapers-settings"));
        host.content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(host.isCompactScreen() ? 92 : 62)));
        LinearLayout actions = new LinearLayout(host);
        boolean wallpaperColumn = host.isCompactScreen();
        actions.setOrientation(wallpaperColumn ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        if (wallpaperColumn) {
            actions.addView(host.taggedActionButton(getString(R.string.wallpaper_pick_image), getImageWallpaperSubtitle(), this::pickWallpaper, "wallpaper-image"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.touchTargetPx(58f)));
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.touchTargetPx(58f));
            videoParams.topMargin = host.dp(8);
            actions.addView(host.taggedActionButton(getString(R.string.wallpaper_pick_video), getVideoWallpaperSubtitle(), this::pickVideoWallpaper, "wallpaper-video"), videoParams);
            LinearLayout.LayoutParams transferParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.touchTargetPx(58f));
            transferParams.topMargin = host.dp(8);
            actions.addView(host.taggedActionButton(getString(R.string.wallpaper_phone_transfer), getString(R.string.wallpaper_phone_transfer_subtitle), this::openPhoneTransfer, "wallpaper-transfer"), transferParams);
        } else {
            actions.addView(host.taggedActionButton(getString(R.string.wallpaper_pick_image), getImageWallpaperSubtitle(), this::pickWallpaper, "wallpaper-image"), new LinearLayout.LayoutParams(0, host.touchTargetPx(58f), 1));
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(0, host.touchTargetPx(58f), 1);
            videoParams.leftMargin = host.dp(10);
            actions.addView(host.taggedActionButton(getString(R.string.wallpaper_pick_video), getVideoWallpaperSubtitle(), this::pickVideoWallpaper, "wallpaper-video"), videoParams);
            LinearLayout.LayoutParams transferParams = new LinearLayout.LayoutParams(0, host.touchTargetPx(58f), 1);
            transferParams.leftMargin = host.dp(10);
            actions.addView(host.taggedActionButton(getString(R.string.wallpaper_phone_transfer), getString(R.string.wallpaper_phone_transfer_subtitle), this::openPhoneTransfer, "wallpaper-transfer"), transferParams);
        }
        // In column mode the block wraps its three stacked buttons; in row mode it gets a fixed
        // touchTargetPx(66f) height, which leaves room around the 58f buttons.
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wallpaperColumn ? ViewGroup.LayoutParams.WRAP_CONTENT : host.touchTargetPx(66f));
        actionsParams.topMargin = host.dp(12);
        host.content.addView(actions, actionsParams);
        View uniformTopSpace = new View(host);
        // Zero-height weighted spacer that takes a share of the leftover height above the gallery,
        // so the cards sit lower on tall screens.
        host.content.addView(uniformTopSpace, new LinearLayout.LayoutParams(1, 0, 0.08f));
        LinearLayout gallery = new LinearLayout(host);
        gallery.setOrientation(LinearLayout.VERTICAL);
        gallery.setClipChildren(false);
        View selectedWallpaperCard = null;
        // All three keys are read once for the whole render; the preset key falls back to the
        // first preset's id when nothing is stored.
        String current = host.getPrefs().getString(KEY_WALLPAPER, null);
        String selectedVideoWallpaper = host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
        String selected = host.getPrefs().getString(KEY_PRESET_WALLPAPER, WallpaperPreset.ALL[0].id);
        int columns = host.wallpaperColumnCount();
        // Steps one row at a time. For example, 7 presets and 3 columns give rows of items 0–2,
        // 3–5 and 6, with limit clamping the last row to 7.
        for (int index = 0; index < WallpaperPreset.ALL.length; index += columns) {
            LinearLayout row = new LinearLayout(host);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setClipChildren(false);
            int limit = Math.min(index + columns, WallpaperPreset.ALL.length);
            for (int item = index; item < limit; item++) {
                WallpaperPreset preset = WallpaperPreset.ALL[item];
                // A preset is only marked active when no custom image or video wallpaper is set.
                boolean active = TextUtils.isEmpty(current) && TextUtils.isEmpty(selectedVideoWallpaper) &&
                        preset.id.equals(selected);
                View card = createWallpaperCard(preset, active);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wallpaperColumn ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, wallpaperColumn ? 0 : 1);
                params.rightMargin = wallpaperColumn ? 0 : host.dp(12);
                params.bottomMargin = host.dp(12);
                row.addView(card, params);
                if (active) selectedWallpaperCard = card;
            }
            gallery.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        host.content.addView(gallery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Focus goes to the active preset's card. When a custom wallpaper is set, no card is
        // active, so the first card of the first row is used. The request is posted so it runs
        // after the views are attached.
        View focusTarget = selectedWallpaperCard;
        if (focusTarget == null && gallery.getChildCount() > 0) {
            focusTarget = ((ViewGroup)gallery.getChildAt(0)).getChildAt(0);
        }
        if (focusTarget != null) focusTarget.post(focusTarget::requestFocus);
        host.finishPageRender(animateTransition);
    }

    /**
     * Builds a focusable card whose preview draws the preset's AtmosphereDrawable, with its
     * artwork and a darkening gradient on top when the preset has an image resource. A selected
     * card also carries a badge in the preview's top-end corner. Clicking calls applyPreset.
     */
    View createWallpaperCard(WallpaperPreset preset, boolean selected) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(6));
        card.setFocusable(true);
        card.setClickable(true);
        // The tag names the card by preset id, giving each card a stable identity independent of
        // its position.
        card.setTag("wallpaper-card-" + preset.id);
        card.setBackground(host.roundRect(selected ? 0x3a9ce0c8 : 0x22142122, selected ? 0xd4b9f5e3 : 0x334f6965, host.dp(17)));
        FrameLayout preview = new FrameLayout(host);
        preview.setBackground(new AtmosphereDrawable(preset));
        if (preset.imageResource != 0) {
            ImageView artwork = new ImageView(host);
            artwork.setImageResource(preset.imageResource);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.addView(artwork, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View artworkScrim = new View(host);
            artworkScrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x160b1416, 0x5c0d1517}));
            preview.addView(artworkScrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The badge text view is built in both cases but attached only for the selected card.
        TextView status = host.auxiliaryText(selected ? getString(R.string.wallpaper_currently_used) : "",
                12, 0xffeaf7f2, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6));
        if (selected) {
            status.setBackground(host.roundRect(0x66304f48, 0x6693d9c2, host.dp(12)));
            FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            statusParams.setMargins(0, host.dp(8), host.dp(8), 0);
            preview.addView(status, statusParams);
        }
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(112));
        previewParams.bottomMargin = host.dp(9);
        card.addView(preview, previewParams);
        TextView name = host.text(preset.name, 16, 0xfff0f5f3, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name);
        TextView description = host.auxiliaryText(preset.description, 12, 0xff9fb1ae, false);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setPadding(0, host.dp(4), 0, 0);
        card.addView(description);
        // A focused card uses the highlight colours whatever its selection. On losing focus it
        // falls back to the selected or plain pair and scales back from 1.025 over 110 ms.
        card.setOnFocusChangeListener((view, focused) -> {
            view.setBackground(host.roundRect(
                    focused ? 0x3a9ce0c8 : selected ? 0x302b6257 : 0x22142122,
                    focused ? 0xd4b9f5e3 : selected ? 0x9e8acfbc : 0x334f6965,
                    host.dp(17)));
            view.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f)
                    .setDuration(110).start();
        });
        card.setOnClickListener(view -> applyPreset(preset));
        return card;
    }

    /**
     * Switches to a built-in preset. It first supersedes any running import or switch, then stores
     * the preset id and removes both custom keys in one synchronous commit. Only after that commit
     * succeeds are the old grants released and private copies deleted, the video stopped and the
     * image layer reset. A failed write therefore leaves the previous wallpaper and its files
     * untouched.
     */
    void applyPreset(WallpaperPreset preset) {
        // Bumping the switch token before cancelling makes an in-flight copy abort at its next
        // chunk, even if the interrupt does not reach a blocked read.
        wallpaperSwitchToken++;
        cancelPendingWallpaperImport();
        cancelPendingWallpaperSwitch();
        hideWallpaperLoading();
        // Read before the edit so their grants and copies can be released once the new selection
        // is durable.
        String previousImageUri = host.getPrefs().getString(KEY_WALLPAPER, null);
        String previousVideoUri = host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
        boolean saved = host.getPrefs().edit().putString(KEY_PRESET_WALLPAPER, preset.id)
                .remove(KEY_WALLPAPER)
                .remove(KEY_VIDEO_WALLPAPER)
                .commit();
        if (!saved) {
            Log.w(MainActivity.TAG, "Unable to save preset wallpaper selection");
            Toast.makeText(host, getString(R.string.wallpaper_save_failed_preserved),
                    Toast.LENGTH_LONG).show();
            return;
        }
        releaseUriPermission(previousImageUri);
        releaseUriPermission(previousVideoUri);
        stopVideoPlayback();
        if (videoWallpaperView != null) videoWallpaperView.setVisibility(View.GONE);
        // Bumping the load token makes a saved-image decode still running discard its bitmap
        // instead of drawing over the preset.
        wallpaperLoadToken++;
        wallpaperLoadRequested = null;
        wallpaperAppliedUri = null;
        wallpaperSelectionPending = false;
        if (wallpaperView != null) {
            wallpaperView.setImageDrawable(null);
            wallpaperView.setVisibility(View.GONE);
        }
        updateVideoScrim(false);
        setCurrentPreset(preset);
        applyPresetArtwork(preset);
        // Re-rendering the gallery moves the currently-used badge to the new card.
        if ("wallpapers".equals(host.currentPage)) host.renderCurrentPage();
        Toast.makeText(host, getString(R.string.wallpaper_preset_applied, preset.name),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Falls back to the first preset's id when nothing is stored; what find returns for an unknown
     * id is up to WallpaperPreset.
     */
    WallpaperPreset getSelectedPreset() {
        return WallpaperPreset.find(host.getPrefs().getString(
                KEY_PRESET_WALLPAPER, WallpaperPreset.ALL[0].id));
    }

    void setCurrentPreset(WallpaperPreset preset) {
        if (homeBackground != null) homeBackground.setPreset(preset);
    }

    /**
     * Shows the preset's drawable resource in wallpaperView, or hides the view when the resource
     * is 0 so only the AtmosphereDrawable background shows. Clearing wallpaperAppliedUri stops
     * applySavedWallpaper from treating this artwork as an already-shown custom image.
     */
    void applyPresetArtwork(WallpaperPreset preset) {
        if (wallpaperView == null) return;
        if (preset.imageResource != 0) {
            wallpaperView.setImageResource(preset.imageResource);
            wallpaperView.setVisibility(View.VISIBLE);
        } else {
            wallpaperView.setImageDrawable(null);
            wallpaperView.setVisibility(View.GONE);
        }
        wallpaperAppliedUri = null;
    }

    /**
     * Opens the system document picker for images and asks for read and persistable grants, so
     * handleActivityResult can try to keep access across restarts. When no picker activity exists,
     * the launch exception becomes a toast.
     */
    void pickWallpaper() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            host.startActivityForResult(intent, REQUEST_WALLPAPER);
        } catch (Exception pickerUnavailable) {
            Toast.makeText(host, getString(R.string.wallpaper_image_picker_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    void pickVideoWallpaper() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            host.startActivityForResult(intent, REQUEST_VIDEO_WALLPAPER);
        } catch (Exception pickerUnavailable) {
            Toast.makeText(host, getString(R.string.wallpaper_video_picker_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the active custom wallpaper file only if its URI is file: and its canonical parent
     * is exactly files/phone-uploads, and it is an existing regular file; the image key wins over
     * the video key. Canonical paths resolve dot segments and links, so
     * files/phone-uploads/../x.jpg resolves outside and yields null.
     */
    File getCurrentPhoneUploadWallpaperFile() {
        String saved = host.getPrefs().getString(KEY_WALLPAPER, null);
        if (TextUtils.isEmpty(saved)) saved = host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
        if (TextUtils.isEmpty(saved)) return null;
        Uri uri = Uri.parse(saved);
        if (!"file".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getPath())) return null;
        try {
            File root = new File(getFilesDir(), "phone-uploads").getCanonicalFile();
            File file = new File(uri.getPath()).getCanonicalFile();
            return root.equals(file.getParentFile()) && file.isFile() ? file : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    void openPhoneTransfer() {
        closePhoneTransferDialog();
        InetAddress address = findLocalIpv4Address();
        if (address == null) {
            Toast.makeText(host, getString(R.string.transfer_network_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        String ip = address.getHostAddress();
        // A one-element array lets the upload callback, which is built before the constructor
        // returns, refer to its own server; the callback treats a null entry as not current.
        LocalTransferServer[] holder = new LocalTransferServer[1];
        LocalTransferServer server = new LocalTransferServer(getFilesDir(),
                getCurrentPhoneUploadWallpaperFile(), address, (file, videoWallpaper, onApplied, onFailed) -> {
            // Uploads are only applied while this server's dialog is still open.
            if (!host.handler.post(() -> {
                // Runs on the handler. Besides the session check, a RuntimeException from
                // applyTransferredWallpaper is turned into onFailed, so the server is told the
                // upload was not applied.
                LocalTransferServer current = holder[0];
                if (current != null && transferServer == current &&
                        transferDialog != null && transferDialog.isShowing()) {
                    try {
                        applyTransferredWallpaper(file, videoWallpaper, onApplied, onFailed);
                    } catch (RuntimeException ignored) {
                        onFailed.run();
                    }
                } else {
                    onFailed.run();
                }
            })) {
                // post returns false when the handler's looper is quitting; the upload is then
                // reported as failed instead of being dropped.
                onFailed.run();
            }
        });
        holder[0] = server;
        try {
            server.start();
        } catch (Exception startFailed) {
            server.close();
            Toast.makeText(host, getString(R.string.transfer_server_start_failed), Toast.LENGTH_LONG).show();
            return;
        }
        // The server's token is the whole path, so only someone who has the QR or the text below
        // it can reach the upload page.
        String url = "http://" + ip + ":" + server.getPort() + "/" + server.getToken();
        Bitmap qr;
        try {
            // The bitmap is 420 px square; the ImageView below scales it to the bounded size with
            // FIT_CENTER.
            qr = createTransferQr(url, 420);
        } catch (WriterException | RuntimeException qrFailed) {
            server.close();
            Toast.makeText(host, getString(R.string.transfer_qr_failed), Toast.LENGTH_LONG).show();
            return;
        }
        transferServer = server;
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(host.dp(24), host.dp(8), host.dp(24), host.dp(8));
        ImageView image = new ImageView(host);
        image.setImageBitmap(qr);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(host.roundRect(Color.WHITE, Color.WHITE, host.dp(14)));
        image.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
        // The QR edge is the screen height in pixels minus host.dp(300), clamped to no more than
        // host.dp(300) and no less than round(96 × density), which keeps the code usable on short
        // screens.
        float density = getResources().getDisplayMetrics().density;
        int availableHeightPx = Math.round(host.screenHeightDp() * density) - host.dp(300);
        int boundedQrSize = Math.max(Math.round(96 * density),
                Math.min(host.dp(300), availableHeightPx));
        layout.addView(image, new LinearLayout.LayoutParams(boundedQrSize, boundedQrSize));
        TextView description = host.text(getString(R.string.transfer_instructions), 15, 0xffb2c3c0, false);
        description.setGravity(Gravity.CENTER);
        description.setMaxLines(3);
        description.setPadding(0, host.dp(16), 0, host.dp(12));
        layout.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView addressText = host.auxiliaryText(url, 12, 0xffa7e6d3, false);
        addressText.setGravity(Gravity.CENTER);
        // The URL is selectable so it can be copied when scanning is not possible.
        addressText.setTextIsSelectable(true);
        layout.addView(addressText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView expiry = host.auxiliaryText(getString(R.string.transfer_expiry), 12, 0xff819590, false);
        expiry.setMaxLines(2);
        expiry.setEllipsize(TextUtils.TruncateAt.END);
        expiry.setGravity(Gravity.CENTER);
        expiry.setPadding(0, host.dp(10), 0, 0);
        layout.addView(expiry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(getString(R.string.transfer_dialog_title))
                .setView(layout)
                .setNegativeButton(getString(R.string.close), (ignored, which) -> {})
                .create();
        transferDialog = dialog;
        // Any dismissal, whether from Close, back or the timeout, stops the server. The identity
        // check keeps an old dialog's late dismissal from clearing a newer dialog's field.
        dialog.setOnDismissListener(ignored -> {
            if (transferDialog == dialog) transferDialog = null;
            stopPhoneTransferServer();
            updateKeepScreenOn();
        });
        // Only the Close button, back, or the timeout end the session; stray touches outside do
        // not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        updateKeepScreenOn();
        // After 600000 ms (ten minutes) the session ends if this dialog and server are still
        // current. transferDialog is nulled before dismiss, so the dismiss listener finds nothing
        // left to stop.
        transferTimeout = () -> {
            if (transferDialog == dialog && transferServer == server) {
                transferDialog = null;
                stopPhoneTransferServer();
                dialog.dismiss();
                Toast.makeText(host, getString(R.string.transfer_timed_out), Toast.LENGTH_SHORT).show();
            }
        };
        host.handler.postDelayed(transferTimeout, 600000L);
    }

    /**
     * Sorts interfaces by interfacePriority so Wi-Fi is tried before Ethernet and others. It skips
     * interfaces that are down, loopback, virtual or priority 10, and returns the first IPv4
     * address that is neither loopback nor link-local (169.254.x.x). Any exception, including a
     * SocketException from enumeration, yields null, which openPhoneTransfer reports as no
     * network.
     */
    InetAddress findLocalIpv4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return null;
            List<NetworkInterface> ordered = Collections.list(interfaces);
            // Collections.sort is stable, so interfaces of equal priority keep the order the
            // system enumerated them in.
            Collections.sort(ordered, (left, right) -> {
                int leftPriority = interfacePriority(left.getName());
                int rightPriority = interfacePriority(right.getName());
                return Integer.compare(leftPriority, rightPriority);
            });
            for (NetworkInterface candidate : ordered) {
                if (!candidate.isUp() || candidate.isLoopback() || candidate.isVirtual() ||
                        interfacePriority(candidate.getName()) >= 10) {
                    continue;
                }
                Enumeration<InetAddress> addresses = candidate.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() &&
                            !address.isLinkLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Lower values are preferred; 10 marks interfaces unsuitable for the transfer server.
    int interfacePriority(String name) {
        // A null name is treated as empty and gets 2. The checks run in order, so wlan0 gets 0,
        // eth0 and en0 get 1, rmnet_data0 and tun0 get 10, and an unmatched name such as wwan0
        // gets 2.
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        if (lower.startsWith("wlan")) return 0;
        if (lower.startsWith("eth") || lower.startsWith("en")) return 1;
        if (lower.startsWith("tun") || lower.startsWith("vpn") || lower.startsWith("lo") ||
                lower.startsWith("rmnet") || lower.startsWith("p2p") || lower.startsWith("dummy")) {
            return 10;
        }
        return 2;
    }

    /**
     * Encodes value with ZXing into a size×size module matrix and copies each bit into an
     * ARGB_8888 bitmap, dark for set bits and white otherwise. That is one setPixel per pixel, so
     * 420 × 420 = 176,400 calls from openPhoneTransfer. Throws WriterException when ZXing cannot
     * encode the text.
     */
    Bitmap createTransferQr(String value, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter()
                .encode(value, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff101918 : Color.WHITE);
        }
        return bitmap;
    }

    /**
     * Called on the handler for an uploaded file. A finishing activity or missing file fails at
     * once. Otherwise it starts an announced switch that carries the server's callbacks. The
     * uploaded file is used directly as a file: URI, with no grant to persist and no copy.
     */
    void applyTransferredWallpaper(File file, boolean videoWallpaper, Runnable onApplied, Runnable onFailed) {
        if (host.isFinishing() || host.isDestroyed() || file == null || !file.isFile()) {
            onFailed.run();
            return;
        }
        Uri uri = Uri.fromFile(file);
        beginWallpaperSwitch(uri, videoWallpaper, false, onApplied, onFailed, true);
        // If beginWallpaperSwitch left a switch pending for this exact URI, which it does not when
        // it failed synchronously, that switch is marked as the phone upload so ending the session
        // can cancel it.
        if (pendingWallpaperSwitch != null && uri.toString().equals(pendingWallpaperSwitch.transaction.getCandidateUri())) {
            phoneTransferPending = pendingWallpaperSwitch;
        }
    }

    /**
     * Order matters. The upload's pending switch is failed first while it can still be matched,
     * then the timeout is dropped, and transferServer is nulled before close so callbacks arriving
     * meanwhile see no current server.
     */
    void stopPhoneTransferServer() {
        cancelPendingPhoneTransferWallpaper();
        if (transferTimeout != null) {
            host.handler.removeCallbacks(transferTimeout);
            transferTimeout = null;
        }
        LocalTransferServer server = transferServer;
        transferServer = null;
        if (server != null) server.close();
    }

    /**
     * Only fails the switch if it is still the current one; an upload that was already committed
     * or replaced is left alone.
     */
    void cancelPendingPhoneTransferWallpaper() {
        PendingWallpaperSwitch transfer = phoneTransferPending;
        phoneTransferPending = null;
        if (transfer != null && transfer == pendingWallpaperSwitch) {
            failPendingWallpaperSwitch(transfer, getString(R.string.upload_cancelled_preserved));
        }
    }

    /**
     * transferDialog is nulled before dismiss so the dismiss listener's identity check fails; the
     * session is still torn down here through stopPhoneTransferServer.
     */
    void closePhoneTransferDialog() {
        AlertDialog dialog = transferDialog;
        transferDialog = null;
        stopPhoneTransferServer();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        updateKeepScreenOn();
    }

    /**
     * Keeps the screen on only while the activity is resumed and either a video (active or
     * candidate) is playing or the transfer dialog shows. isPlaying can throw on a player in an
     * error or released state; the catch then leaves playing as false.
     */
    void updateKeepScreenOn() {
        boolean playing = false;
        try {
            playing = videoPlayer != null && videoPlayer.isPlaying();
            if (!playing && pendingWallpaperSwitch != null &&
                    pendingWallpaperSwitch.player != null) {
                playing = pendingWallpaperSwitch.player.isPlaying();
            }
        } catch (Exception ignored) {
        }
        boolean transferVisible = transferDialog != null && transferDialog.isShowing();
        host.setKeepScreenOn(host.activityResumed && (playing || transferVisible));
    }

    /**
     * A configuration change ends any transfer session together with its server.
     */
    void onConfigurationChanged() {
        closePhoneTransferDialog();
    }

    /**
     * Both subtitles report whether a value of their kind is saved, so at most one of them reads
     * as current.
     */
    String getVideoWallpaperSubtitle() {
        return getString(TextUtils.isEmpty(host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null))
                ? R.string.video_wallpaper_pick_subtitle
                : R.string.video_wallpaper_current_subtitle);
    }

    String getImageWallpaperSubtitle() {
        return getString(TextUtils.isEmpty(host.getPrefs().getString(KEY_WALLPAPER, null))
                ? R.string.image_wallpaper_pick_subtitle
                : R.string.image_wallpaper_current_subtitle);
    }

    /**
     * Returns true only when the picker result carried a read grant and the provider accepted
     * takePersistableUriPermission. On false, handleActivityResult copies the file into private
     * storage instead, since a temporary grant is not kept across restarts.
     */
    boolean persistUriReadPermission(Intent data, Uri uri) {
        if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            Log.w(MainActivity.TAG, "File picker did not provide a read grant; trying a private copy");
            return false;
        }
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return true;
        } catch (Exception unsupported) {
            Log.w(MainActivity.TAG, "File provider does not support a persistable wallpaper grant; trying a private copy",
                    unsupported);
            return false;
        }
    }

    /**
     * Removes key only if it still holds exactly invalidUri, so a newer selection saved meanwhile
     * is not erased. The grant and private copy are released only after the removal commits, so a
     * failed write does not leave the preference pointing at a deleted file.
     */
    void clearInvalidWallpaperPreference(String key, String invalidUri) {
        if (TextUtils.isEmpty(invalidUri)) return;
        SharedPreferences preferences = host.getPrefs();
        if (!invalidUri.equals(preferences.getString(key, null))) return;
        if (preferences.edit().remove(key).commit()) {
            releaseUriPermission(invalidUri);
        } else {
            Log.w(MainActivity.TAG, "Unable to clear invalid wallpaper preference; keeping its resource grant");
        }
    }

    /**
     * Copies a pick that lacks a persistable grant into files/imported-wallpapers on the executor,
     * then switches to the private file: URI. It supersedes any running switch or import and
     * claims a new switch token, and the timeout, the error path and the completion each act only
     * while that token is current. A copy that arrives after being superseded is deleted at once,
     * and a rejected candidate's copy is deleted through onFailed.
     */
    void importSelectedWallpaper(Uri source, boolean videoWallpaper) {
        cancelPendingWallpaperSwitch();
        cancelPendingWallpaperImport();
        phoneTransferPending = null;
        final int requestToken = ++wallpaperSwitchToken;
        if (wallpaperLoadingView != null) {
            wallpaperLoadingView.setText(getString(R.string.wallpaper_loading_copy));
            wallpaperLoadingView.setVisibility(View.VISIBLE);
        }
        // When it fires for the current import, bumping the token makes the copy loop abort at its
        // next chunk, and cancelPendingWallpaperImport interrupts the task.
        wallpaperImportTimeout = () -> {
            if (requestToken != wallpaperSwitchToken) return;
            wallpaperSwitchToken++;
            cancelPendingWallpaperImport();
            hideWallpaperLoading();
            Toast.makeText(host, getString(R.string.wallpaper_import_timeout), Toast.LENGTH_LONG).show();
        };
        host.handler.postDelayed(wallpaperImportTimeout, WALLPAPER_IMPORT_TIMEOUT_MS);
        try {
            wallpaperImportTask = host.wallpaperExecutor.submit(() -> {
                File privateFile;
                try {
                    privateFile = copyWallpaperToPrivateStorage(
                            source, videoWallpaper, requestToken);
                } catch (WallpaperImportException copyFailed) {
                    Log.w(MainActivity.TAG, "Unable to copy selected wallpaper into app storage", copyFailed);
                    String message = copyFailed.getMessage();
                    // Only an import that is still current shows its error; a superseded one stays
                    // silent.
                    host.handler.post(() -> {
                        if (requestToken == wallpaperSwitchToken && !host.isDestroyed()) {
                            cancelPendingWallpaperImport();
                            hideWallpaperLoading();
                            Toast.makeText(host, message, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // If the handler refuses the post, the finished copy can never be applied, so it
                // is deleted on the worker thread.
                if (!host.handler.post(() -> {
                    if (requestToken != wallpaperSwitchToken || host.isFinishing() ||
                            host.isDestroyed()) {
                        deleteImportedWallpaperFile(privateFile);
                        return;
                    }
                    cancelPendingWallpaperImport();
                    // persistableGranted is false because a private file: URI has no grant.
                    // onFailed deletes the copy if validation rejects it.
                    beginWallpaperSwitch(Uri.fromFile(privateFile), videoWallpaper,
                            false, null, () -> deleteImportedWallpaperFile(privateFile), true);
                })) {
                    deleteImportedWallpaperFile(privateFile);
                }
            });
        } catch (RuntimeException rejected) {
            // submit throws RejectedExecutionException once the executor no longer accepts tasks.
            // The already-posted timeout is removed here only if this import is still current.
            Log.w(MainActivity.TAG, "Unable to queue private wallpaper import", rejected);
            if (requestToken != wallpaperSwitchToken) return;
            cancelPendingWallpaperImport();
            hideWallpaperLoading();
            Toast.makeText(host, getString(R.string.wallpaper_import_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the provider for OpenableColumns.SIZE. It returns -1, meaning unknown, when there is no
     * row, the column is missing or null, or the query throws. The copy then enforces the limits
     * chunk by chunk.
     */
    long queryWallpaperSourceSize(Uri source) {
        try (Cursor cursor = getContentResolver().query(
                source, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                    return cursor.getLong(sizeColumn);
                }
            }
        } catch (RuntimeException metadataUnavailable) {
            Log.w(MainActivity.TAG,
                    "Unable to read selected wallpaper size metadata; enforcing limits while copying",
                    metadataUnavailable);
        }
        return -1L;
    }

    /**
     * Runs on the executor. Before copying it checks that the directory exists or can be made,
     * that some space is usable, and that a declared size fits both the limit and the free space.
     * It then streams 32 KiB chunks into a new file, checking each chunk for interruption, a
     * changed switch token, the running size and free space. The file is synced before it is
     * returned. Any failure deletes the partial file and surfaces as a WallpaperImportException
     * with a user-facing message.
     */
    File copyWallpaperToPrivateStorage(Uri source, boolean videoWallpaper, int deadlineToken)
            throws WallpaperImportException {
        File directory = new File(getFilesDir(), "imported-wallpapers");
        File destination = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new WallpaperImportException(
                        getString(R.string.wallpaper_import_directory_failed));
            }
            long available = directory.getUsableSpace();
            if (available <= 0L) {
                throw new WallpaperImportException(
                        getString(R.string.wallpaper_import_space_failed));
            }
            long declaredSize = queryWallpaperSourceSize(source);
            if (declaredSize > MAX_IMPORTED_WALLPAPER_BYTES) {
                throw new WallpaperImportException(
                        getString(R.string.wallpaper_import_too_large));
            }
            // An unknown size (-1) skips this check; the per-chunk space check still applies.
            if (declaredSize >= 0L && declaredSize > available) {
                throw new WallpaperImportException(
                        getString(R.string.wallpaper_import_space_failed));
            }
            // The wallpaper- prefix is what getImportedWallpaperFile requires before treating a
            // file as managed. The extension depends only on the kind, .mp4 for any video and .img
            // for any image, not on the real format.
            destination = new File(directory, "wallpaper-" +
                    Long.toHexString(System.nanoTime()) + (videoWallpaper ? ".mp4" : ".img"));
            long copied = 0L;
            try (InputStream input = getContentResolver().openInputStream(source)) {
                if (input == null) {
                    throw new WallpaperImportException(
                            getString(R.string.wallpaper_import_read_failed));
                }
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Stop as soon as the import is cancelled or superseded.
                        if (Thread.currentThread().isInterrupted() ||
                                deadlineToken != wallpaperSwitchToken) {
                            throw new WallpaperImportException(
                                    getString(R.string.wallpaper_import_cancelled));
                        }
                        // Same test as copied + read > MAX without forming the sum. For example,
                        // with 536,870,900 bytes copied, a 32,768-byte chunk fails because
                        // 536,870,900 > 536,838,144.
                        if (copied > MAX_IMPORTED_WALLPAPER_BYTES - read) {
                            throw new WallpaperImportException(
                                    getString(R.string.wallpaper_import_too_large));
                        }
                        // Free space is re-read on every chunk because other writers can consume
                        // it during a long copy.
                        available = directory.getUsableSpace();
                        if (available < read) {
                            throw new WallpaperImportException(
                                    getString(R.string.wallpaper_import_space_failed));
                        }
                        output.write(buffer, 0, read);
                        copied += read;
                    }
                    // A readable but empty source yields its own message instead of a file that
                    // later fails to decode.
                    if (copied == 0L) {
                        throw new WallpaperImportException(
                                getString(R.string.wallpaper_import_empty));
                    }
                    // Forces the bytes to storage before the path is handed on and saved as the
                    // selection.
                    output.getFD().sync();
                }
            }
            return destination;
        } catch (IOException | RuntimeException copyFailed) {
            Log.w(MainActivity.TAG, "Unable to copy selected wallpaper into app storage", copyFailed);
            if (destination != null && destination.exists() && !destination.delete()) {
                Log.w(MainActivity.TAG, "Unable to remove incomplete imported wallpaper copy");
            }
            if (copyFailed instanceof WallpaperImportException) {
                throw (WallpaperImportException) copyFailed;
            }
            throw new WallpaperImportException(
                    getString(R.string.wallpaper_import_read_failed), copyFailed);
        }
    }

    /**
     * Maps a stored value back to a file only if it is a file: URI whose canonical parent is
     * files/imported-wallpapers and whose name starts with wallpaper-; otherwise it returns null.
     * releaseUriPermission and deleteImportedWallpaperFile delete only what this returns, so
     * content: URIs and phone-upload files are never removed through them.
     */
    File getImportedWallpaperFile(String value) {
        if (TextUtils.isEmpty(value)) return null;
        try {
            Uri uri = Uri.parse(value);
            if (!"file".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getPath())) return null;
            File root = new File(getFilesDir(), "imported-wallpapers").getCanonicalFile();
            File file = new File(uri.getPath()).getCanonicalFile();
            if (!root.equals(file.getParentFile()) || !file.getName().startsWith("wallpaper-")) return null;
            return file;
        } catch (IOException | RuntimeException unresolvable) {
            Log.w(MainActivity.TAG, "Unable to resolve imported wallpaper copy for cleanup", unresolvable);
            return null;
        }
    }

    /**
     * Deletes each regular file in imported-wallpapers except the copies named by the saved image
     * and video keys. listFiles returns null when the directory does not exist, which ends the
     * method early.
     */
    void cleanupUnusedImportedWallpapers() {
        File directory = new File(getFilesDir(), "imported-wallpapers");
        File[] files = directory.listFiles();
        if (files == null) return;
        File activeImage = getImportedWallpaperFile(host.getPrefs().getString(KEY_WALLPAPER, null));
        File activeVideo = getImportedWallpaperFile(
                host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null));
        for (File file : files) {
            if (file.isFile() && !file.equals(activeImage) && !file.equals(activeVideo) && !file.delete()) {
                Log.w(MainActivity.TAG, "Unable to remove unused imported wallpaper copy");
            }
        }
    }

    /**
     * Deletes only when the file passes getImportedWallpaperFile's directory and prefix check, so
     * an onFailed callback cannot remove a file outside the import directory.
     */
    void deleteImportedWallpaperFile(File file) {
        if (file == null) return;
        File managedFile = getImportedWallpaperFile(Uri.fromFile(file).toString());
        if (managedFile != null && managedFile.exists() && !managedFile.delete()) {
            Log.w(MainActivity.TAG, "Unable to delete failed imported wallpaper copy");
        }
    }

    /**
     * With a saved video, it hides the image layer, shows the video layer over the lower-alpha
     * scrim and starts playback; without one, it hides the video layer and releases the player.
     * The loading label is left alone while a switch is pending so the switch's message stays.
     */
    void applySavedVideoWallpaper() {
        if (videoWallpaperView == null) return;
        String saved = host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
        if (TextUtils.isEmpty(saved)) {
            videoWallpaperView.setVisibility(View.GONE);
            stopVideoPlayback();
            updateVideoScrim(false);
            if (pendingWallpaperSwitch == null) hideWallpaperLoading();
            return;
        }
        if (wallpaperView != null) wallpaperView.setVisibility(View.GONE);
        videoWallpaperView.setVisibility(View.VISIBLE);
        updateVideoScrim(true);
        if (pendingWallpaperSwitch == null) showWallpaperLoading(true);
        startVideoWallpaper();
    }

    /**
     * Adapter through which WallpaperSwitchTransaction reads and writes the saved selection and
     * releases grants. It holds no state of its own, since everything lives in host.getPrefs(), so
     * a fresh instance per call behaves the same.
     */
    WallpaperSwitchTransaction.Store wallpaperTransactionStore() {
        return new WallpaperSwitchTransaction.Store() {
            @Override
            public String getImageUri() {
                return host.getPrefs().getString(KEY_WALLPAPER, null);
            }

            @Override
            public String getVideoUri() {
                return host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
            }

            // Stores the URI under the key for its kind and removes the other kind in one
            // synchronous commit, returning whether that write succeeded. The preset key is not
            // touched, so clearing the custom keys later falls back to the last preset.
            @Override
            public boolean save(String uri, boolean video) {
                SharedPreferences preferences = host.getPrefs();
                String previousImageUri = preferences.getString(KEY_WALLPAPER, null);
                String previousVideoUri = preferences.getString(KEY_VIDEO_WALLPAPER, null);
                SharedPreferences.Editor editor = preferences.edit();
                if (video) {
                    editor.putString(KEY_VIDEO_WALLPAPER, uri).remove(KEY_WALLPAPER);
                } else {
                    editor.putString(KEY_WALLPAPER, uri).remove(KEY_VIDEO_WALLPAPER);
                }
                if (editor.commit()) return true;
                // Restore the prior selection when the new one could not be written.
                SharedPreferences.Editor rollback = preferences.edit();
                // A null previous value becomes a removal, so the rollback reproduces an absent
                // key too. It uses apply, so whether the rollback itself persisted is not
                // reported.
                if (previousImageUri == null) rollback.remove(KEY_WALLPAPER);
                else rollback.putString(KEY_WALLPAPER, previousImageUri);
                if (previousVideoUri == null) rollback.remove(KEY_VIDEO_WALLPAPER);
                else rollback.putString(KEY_VIDEO_WALLPAPER, previousVideoUri);
                rollback.apply();
                Log.w(MainActivity.TAG, "Unable to persist wallpaper selection; restoring prior selection");
                return false;
            }

            @Override
            public void releaseReadPermission(String uri) {
                releaseUriPermission(uri);
            }
        };
    }

    /**
     * Retires a stored wallpaper value. For content: URIs it gives back the persistable read
     * grant; an exception, for example when no grant is held, is only logged. If the value names a
     * managed import copy, that file is deleted. Phone-upload file: URIs match neither case and
     * are left as they are.
     */
    void releaseUriPermission(String value) {
        if (TextUtils.isEmpty(value)) return;
        Uri uri = Uri.parse(value);
        if ("content".equals(uri.getScheme())) {
            try {
                getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception releaseFailed) {
                Log.w(MainActivity.TAG, "Unable to release retired wallpaper URI permission", releaseFailed);
            }
        }
        File importedFile = getImportedWallpaperFile(value);
        if (importedFile != null && importedFile.exists() && !importedFile.delete()) {
            Log.w(MainActivity.TAG, "Unable to delete retired imported wallpaper copy");
        }
    }

    /**
     * Wires the active video view's surface lifecycle: a new surface starts playback, a resize
     * reapplies the crop, and destruction releases the player. Each callback checks that the view
     * is still videoWallpaperView, so a view retired by a switch cannot affect the active player.
     * Returning true lets the TextureView release its SurfaceTexture itself.
     */
    void setCurrentVideoSurfaceListener(TextureView view) {
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (videoWallpaperView == view) startVideoWallpaper();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (videoWallpaperView == view && videoPlayer != null && videoPrepared) {
                    updateVideoTransform(view, videoPlayer.getVideoWidth(), videoPlayer.getVideoHeight());
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (videoWallpaperView == view) releaseVideoPlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Retargets a committed candidate's listeners. The prepared and completion listeners are
     * cleared because the player is already running and looping. Size changes now resize the
     * active view, and errors go to handleVideoWallpaperError instead of failing a pending switch
     * that no longer exists.
     */
    void configureActiveVideoPlayer(MediaPlayer player) {
        if (player == null) return;
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
            if (videoPlayer == mediaPlayer) updateVideoTransform(videoWallpaperView, width, height);
        });
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            Log.w(MainActivity.TAG, "Active video wallpaper failed (" + what + ", " + extra + ")");
            handleVideoWallpaperError(mediaPlayer);
            return true;
        });
    }

    /**
     * Detaches all four listeners before release so a released player does not call back into this
     * controller. Each step swallows its exception so the remaining cleanup still runs, and null
     * is accepted for either argument.
     */
    void releasePlayerAndSurface(MediaPlayer player, Surface surface) {
        if (player != null) {
            try {
                player.setOnPreparedListener(null);
                player.setOnCompletionListener(null);
                player.setOnVideoSizeChangedListener(null);
                player.setOnErrorListener(null);
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts validating a candidate without touching the saved selection. It cancels earlier work,
     * bumps the switch token, wraps uri and callbacks in a WallpaperSwitchTransaction as the
     * single pending switch, and arms a 60-second timeout. An image is decoded on the executor and
     * finished by finishPendingImageSwitch; a video gets a transparent TextureView and must start
     * playing before commitPendingVideoSwitch saves it. A null uri or a finishing activity runs
     * onFailed immediately and creates nothing.
     */
    void beginWallpaperSwitch(Uri uri, boolean video,
            boolean persistableGranted, Runnable onApplied, Runnable onFailed, boolean announce) {
        if (uri == null || host.isFinishing() || host.isDestroyed()) {
            if (onFailed != null) onFailed.run();
            return;
        }
        cancelPendingWallpaperSwitch();
        cancelPendingWallpaperImport();
        wallpaperSwitchToken++;
        // Cleared here because the new switch is not a phone upload unless
        // applyTransferredWallpaper marks it after this method returns.
        phoneTransferPending = null;
        WallpaperSwitchTransaction transaction = new WallpaperSwitchTransaction(
                uri.toString(), video, persistableGranted, onApplied, onFailed);
        PendingWallpaperSwitch pending = new PendingWallpaperSwitch(transaction, announce);
        pendingWallpaperSwitch = pending;
        // Captures pending rather than reading the field, so a timeout from a replaced switch
        // cannot fail its successor.
        pending.validationTimeout = () -> {
            if (pending == pendingWallpaperSwitch) {
                failPendingWallpaperSwitch(pending,
                        getString(R.string.wallpaper_validation_timeout));
            }
        };
        host.handler.postDelayed(pending.validationTimeout, WALLPAPER_SWITCH_TIMEOUT_MS);
        showWallpaperLoading(video);
        if (video) {
            createPendingVideoView(pending);
            return;
        }
        try {
            pending.validationTask = host.wallpaperExecutor.submit(() -> {
                Bitmap decoded = null;
                try {
                    decoded = decodeWallpaper(uri);
                } catch (Exception invalidImage) {
                    Log.w(MainActivity.TAG,
                            "Candidate wallpaper failed to decode", invalidImage);
                }
                Bitmap result = decoded;
                // If the handler refuses the post, the result can never reach the handler thread,
                // so the bitmap is freed and the transaction failed here on the worker thread.
                if (!host.handler.post(() -> finishPendingImageSwitch(pending, result))) {
                    if (result != null) result.recycle();
                    transaction.fail(wallpaperTransactionStore());
                }
            });
        } catch (RuntimeException rejected) {
            Log.w(MainActivity.TAG, "Unable to queue candidate wallpaper validation", rejected);
            failPendingWallpaperSwitch(pending,
                    getString(R.string.wallpaper_load_failed_preserved));
        }
    }

    /**
     * Runs on the handler with the decode result. For a superseded switch or destroyed activity it
     * only frees the bitmap, and a null bitmap fails the switch. Otherwise the transaction commits
     * first, and only a successful save clears the pending state and shows the bitmap, so the
     * screen does not display an image the preferences do not hold.
     */
    void finishPendingImageSwitch(PendingWallpaperSwitch pending, Bitmap decoded) {
        if (pending != pendingWallpaperSwitch || host.isDestroyed()) {
            if (decoded != null) decoded.recycle();
            return;
        }
        if (decoded == null) {
            failPendingWallpaperSwitch(pending, getString(R.string.wallpaper_load_failed_preserved));
            return;
        }
        try {
            if (!pending.transaction.commit(wallpaperTransactionStore())) {
                decoded.recycle();
                failPendingWallpaperSwitch(pending,
                        getString(R.string.wallpaper_switch_failed_preserved));
                return;
            }
        } catch (RuntimeException saveFailed) {
            decoded.recycle();
            Log.w(MainActivity.TAG, "Unable to commit candidate image wallpaper", saveFailed);
            failPendingWallpaperSwitch(pending, getString(R.string.wallpaper_save_failed_preserved));
            return;
        }
        pendingWallpaperSwitch = null;
        clearWallpaperSwitchTimeout(pending);
        // Clearing the phone marker keeps cancelPendingPhoneTransferWallpaper from acting on a
        // switch that has already been committed.
        if (phoneTransferPending == pending) phoneTransferPending = null;
        hideWallpaperLoading();
        // Invalidates any saved-image decode still in flight so it cannot replace this bitmap when
        // it lands.
        wallpaperLoadToken++;
        wallpaperLoadRequested = null;
        wallpaperView.setImageBitmap(decoded);
        wallpaperView.setVisibility(View.VISIBLE);
        if (videoWallpaperView != null) videoWallpaperView.setVisibility(View.GONE);
        // The previous video is released only after the new image is committed and visible.
        stopVideoPlayback();
        wallpaperAppliedUri = pending.transaction.getCandidateUri();
        wallpaperSelectionPending = false;
        scrimView.setVisibility(View.VISIBLE);
        scrimView.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xa60b1416, 0x9c11191b, 0xc90d1517}));
        if (pending.showToast) {
            Toast.makeText(host, getString(R.string.wallpaper_updated), Toast.LENGTH_SHORT).show();
        }
        if ("wallpapers".equals(host.currentPage)) host.renderCurrentPage();
    }

    /**
     * Adds a fully transparent TextureView at the scrim's index, which places it under the scrim,
     * or at index 0 when the scrim is absent. preparePendingVideo returns at once until the
     * surface exists, so the direct call here and the one in onSurfaceTextureAvailable together
     * start preparation whichever comes first.
     */
    void createPendingVideoView(PendingWallpaperSwitch pending) {
        TextureView view = new TextureView(host);
        pending.videoView = view;
        // Kept transparent until the candidate video is committed.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                preparePendingVideo(pending);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (pending.prepared && pending.player != null) {
                    updateVideoTransform(view, pending.player.getVideoWidth(), pending.player.getVideoHeight());
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // For the current switch, losing the surface releases the player and resets
                // prepared; a returning surface prepares it again through
                // onSurfaceTextureAvailable.
                if (pending == pendingWallpaperSwitch) {
                    releasePlayerAndSurface(pending.player, pending.surface);
                    pending.player = null;
                    pending.surface = null;
                    pending.prepared = false;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        int index = Math.max(0, host.root.indexOfChild(scrimView));
        host.root.addView(view, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preparePendingVideo(pending);
    }

    /**
     * Creates the candidate's muted, looping MediaPlayer on the view's surface and prepares it
     * asynchronously. It does nothing unless the switch is current, has no player yet, the
     * activity is resumed and the surface exists, which makes repeated calls harmless. Errors
     * thrown now, such as from setDataSource, and errors reported later both fail the switch.
     */
    void preparePendingVideo(PendingWallpaperSwitch pending) {
        if (pending != pendingWallpaperSwitch || pending.player != null || !host.activityResumed ||
                pending.videoView == null || !pending.videoView.isAvailable()) {
            return;
        }
        try {
            SurfaceTexture texture = pending.videoView.getSurfaceTexture();
            pending.surface = new Surface(texture);
            MediaPlayer player = new MediaPlayer();
            // Stored before setDataSource so a throw still leaves the player where
            // failPendingWallpaperSwitch releases it.
            pending.player = player;
            player.setDataSource(host, Uri.parse(pending.transaction.getCandidateUri()));
            player.setSurface(pending.surface);
            player.setVolume(0, 0);
            player.setLooping(true);
            player.setOnVideoSizeChangedListener((mediaPlayer, width, height) ->
                    updateVideoTransform(pending.videoView, width, height));
            player.setOnPreparedListener(mediaPlayer -> {
                if (pending != pendingWallpaperSwitch || host.isDestroyed()) return;
                pending.prepared = true;
                mediaPlayer.setVolume(0, 0);
                updateVideoTransform(pending.videoView,
                        mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                startPendingVideo(pending);
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.w(MainActivity.TAG, "Candidate video wallpaper failed (" + what + ", " + extra + ")");
                failPendingWallpaperSwitch(pending, getString(R.string.video_play_failed_preserved));
                return true;
            });
            player.prepareAsync();
        } catch (Exception prepareFailed) {
            Log.w(MainActivity.TAG, "Unable to prepare candidate video wallpaper", prepareFailed);
            failPendingWallpaperSwitch(pending, getString(R.string.video_play_failed_preserved));
        }
    }

    /**
     * Resume hook: restarts a candidate that is already prepared, or begins preparing one that
     * lost its player; image switches are ignored.
     */
    void startPendingVideoWallpaper() {
        PendingWallpaperSwitch pending = pendingWallpaperSwitch;
        if (pending == null || !pending.transaction.isVideo()) return;
        if (pending.prepared) startPendingVideo(pending);
        else preparePendingVideo(pending);
    }

    /**
     * A video switch commits only after start succeeds, so a file that prepares but cannot play
     * never becomes the saved selection.
     */
    void startPendingVideo(PendingWallpaperSwitch pending) {
        if (pending != pendingWallpaperSwitch || !host.activityResumed || !pending.prepared ||
                pending.player == null) {
            return;
        }
        try {
            if (!pending.player.isPlaying()) pending.player.start();
            updateKeepScreenOn();
            commitPendingVideoSwitch(pending);
        } catch (Exception playFailed) {
            Log.w(MainActivity.TAG, "Unable to start candidate video wallpaper", playFailed);
            failPendingWallpaperSwitch(pending, getString(R.string.video_play_failed_preserved));
        }
    }

    /**
     * Saves the candidate and only on success promotes its view, player and surface to the active
     * fields. The previous view is removed after the new one is made opaque, and the previous
     * player and surface are released last. Nulling pending.player and pending.surface moves
     * ownership, so the pending object no longer releases them.
     */
    void commitPendingVideoSwitch(PendingWallpaperSwitch pending) {
        if (pending != pendingWallpaperSwitch) return;
        TextureView previousView = videoWallpaperView;
        MediaPlayer previousPlayer = videoPlayer;
        Surface previousSurface = videoSurface;
        try {
            if (!pending.transaction.commit(wallpaperTransactionStore())) {
                failPendingWallpaperSwitch(pending,
                        getString(R.string.video_switch_failed_preserved));
                return;
            }
        } catch (RuntimeException saveFailed) {
            failPendingWallpaperSwitch(pending, getString(R.string.video_save_failed_preserved));
            return;
        }
        pendingWallpaperSwitch = null;
        clearWallpaperSwitchTimeout(pending);
        if (phoneTransferPending == pending) phoneTransferPending = null;
        hideWallpaperLoading();
        wallpaperLoadToken++;
        wallpaperLoadRequested = null;
        pending.videoView.setAlpha(1f);
        if (previousView != null && previousView != pending.videoView) {
            previousView.setSurfaceTextureListener(null);
            host.root.removeView(previousView);
        }
        wallpaperView.setVisibility(View.GONE);
        videoWallpaperView = pending.videoView;
        videoWallpaperView.setVisibility(View.VISIBLE);
        videoPlayer = pending.player;
        videoPlayerUri = pending.transaction.getCandidateUri();
        videoSurface = pending.surface;
        videoPrepared = true;
        pending.player = null;
        pending.surface = null;
        pending.videoView.setSurfaceTextureListener(null);
        setCurrentVideoSurfaceListener(videoWallpaperView);
        configureActiveVideoPlayer(videoPlayer);
        releasePlayerAndSurface(previousPlayer, previousSurface);
        updateVideoScrim(true);
        if (pending.showToast) {
            Toast.makeText(host, getString(R.string.video_wallpaper_updated), Toast.LENGTH_SHORT).show();
        }
        if ("wallpapers".equals(host.currentPage)) host.renderCurrentPage();
    }

    /**
     * Single exit for an unsuccessful switch, and a no-op for a null or stale pending. It clears
     * the field, timeout and task, hides loading, removes the candidate view, releases its player
     * and surface, and then lets the transaction run its failure handling with the store. message
     * is shown only if non-null and announced, so cancelPendingWallpaperSwitch's null fails
     * silently.
     */
    void failPendingWallpaperSwitch(PendingWallpaperSwitch pending, String message) {
        if (pending == null || pending != pendingWallpaperSwitch) return;
        pendingWallpaperSwitch = null;
        clearWallpaperSwitchTimeout(pending);
        if (phoneTransferPending == pending) phoneTransferPending = null;
        hideWallpaperLoading();
        if (pending.videoView != null) {
            pending.videoView.setSurfaceTextureListener(null);
            host.root.removeView(pending.videoView);
        }
        releasePlayerAndSurface(pending.player, pending.surface);
        pending.player = null;
        pending.surface = null;
        updateKeepScreenOn();
        pending.transaction.fail(wallpaperTransactionStore());
        if (message != null && pending.showToast) {
            Toast.makeText(host, message, Toast.LENGTH_LONG).show();
        }
    }

    void cancelPendingWallpaperSwitch() {
        PendingWallpaperSwitch pending = pendingWallpaperSwitch;
        if (pending != null) failPendingWallpaperSwitch(pending, null);
    }

    /**
     * Removes the timeout and interrupts the copy task. It does not change the switch token, so
     * callers that must stop an in-progress copy bump wallpaperSwitchToken as well.
     */
    void cancelPendingWallpaperImport() {
        if (wallpaperImportTimeout != null) {
            host.handler.removeCallbacks(wallpaperImportTimeout);
            wallpaperImportTimeout = null;
        }
        if (wallpaperImportTask != null) {
            wallpaperImportTask.cancel(true);
            wallpaperImportTask = null;
        }
    }

    /**
     * Cancelling the validation task interrupts a decode still running; a result it has already
     * posted is dropped by finishPendingImageSwitch's identity check.
     */
    void clearWallpaperSwitchTimeout(PendingWallpaperSwitch pending) {
        if (pending.validationTimeout != null) {
            host.handler.removeCallbacks(pending.validationTimeout);
            pending.validationTimeout = null;
        }
        if (pending.validationTask != null) {
            pending.validationTask.cancel(true);
            pending.validationTask = null;
        }
    }

    void showWallpaperLoading(boolean video) {
        if (wallpaperLoadingView == null) return;
        wallpaperLoadingView.setText(getString(video
                ? R.string.wallpaper_loading_video : R.string.wallpaper_loading_validate));
        wallpaperLoadingView.setVisibility(View.VISIBLE);
    }

    void hideWallpaperLoading() {
        if (wallpaperLoadingView != null) wallpaperLoadingView.setVisibility(View.GONE);
    }

    void applySavedWallpaper() {
        applySavedWallpaper(null, null);
    }

    /**
     * Syncs the image layer with the saved image key and skips entirely while a switch is pending.
     * With no saved image or no image view, it resets to the preset, leaving the video layer when
     * a video is saved. A URI already being decoded is not queued again, and one already shown
     * just reports success. Otherwise it decodes on the executor under a new load token and
     * reports the outcome through onApplied or onFailed.
     */
    void applySavedWallpaper(Runnable onApplied, Runnable onFailed) {
        if (pendingWallpaperSwitch != null) return;
        final String saved = host.getPrefs().getString(KEY_WALLPAPER, null);
        if (TextUtils.isEmpty(saved) || wallpaperView == null) {
            if (videoWallpaperView != null && TextUtils.isEmpty(
                    host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null))) {
                videoWallpaperView.setVisibility(View.GONE);
                updateVideoScrim(false);
            }
            WallpaperPreset preset = getSelectedPreset();
            if (homeBackground != null) setCurrentPreset(preset);
            wallpaperLoadToken++;
            wallpaperLoadRequested = null;
            wallpaperAppliedUri = null;
            wallpaperSelectionPending = false;
            if (wallpaperView != null) {
                wallpaperView.setImageDrawable(null);
                wallpaperView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null))) {
                    applyPresetArtwork(preset);
                }
            }
            if (scrimView != null) scrimView.setVisibility(View.VISIBLE);
            // onFailed runs even when no custom image was saved, so for this method a plain preset
            // counts as not applied.
            if (onFailed != null) onFailed.run();
            return;
        }
        if (saved.equals(wallpaperLoadRequested)) return;
        if (saved.equals(wallpaperAppliedUri) && wallpaperView.getVisibility() == View.VISIBLE) {
            if (wallpaperSelectionPending) {
                wallpaperSelectionPending = false;
                Toast.makeText(host, getString(R.string.wallpaper_updated), Toast.LENGTH_SHORT).show();
            }
            if (onApplied != null) onApplied.run();
            return;
        }
        final int request = ++wallpaperLoadToken;
        wallpaperLoadRequested = saved;
        try {
            host.wallpaperExecutor.execute(() -> {
                Bitmap decoded = null;
                try {
                    Uri uri = Uri.parse(saved);
                    decoded = decodeWallpaper(uri);
                } catch (Exception invalidImage) {
                    Log.w(MainActivity.TAG, "Saved wallpaper failed to decode", invalidImage);
                }
                Bitmap result = decoded;
                host.handler.post(() -> {
                    // A stale result, whose token was bumped by a newer load, a switch, a preset
                    // or destruction, is freed and reported as failed.
                    if (request != wallpaperLoadToken || host.isDestroyed()) {
                        if (result != null) result.recycle();
                        if (onFailed != null) onFailed.run();
                        return;
                    }
                    wallpaperLoadRequested = null;
                    boolean explicit = wallpaperSelectionPending;
                    wallpaperSelectionPending = false;
                    if (result != null) {
                        wallpaperView.setImageBitmap(result);
                        wallpaperView.setVisibility(View.VISIBLE);
                        scrimView.setVisibility(View.VISIBLE);
                        scrimView.setBackground(new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xa60b1416, 0x9c11191b, 0xc90d1517}));
                        wallpaperAppliedUri = saved;
                        if (explicit) Toast.makeText(host, getString(R.string.wallpaper_updated), Toast.LENGTH_SHORT).show();
                        if (onApplied != null) onApplied.run();
                        return;
                    }
                    wallpaperView.setImageDrawable(null);
                    wallpaperView.setVisibility(View.GONE);
                    updateVideoScrim(false);
                    wallpaperAppliedUri = null;
                    // The key is cleared only if it still holds the URI that failed, so a
                    // selection saved during the decode is kept.
                    if (saved.equals(host.getPrefs().getString(KEY_WALLPAPER, null))) {
                        clearInvalidWallpaperPreference(KEY_WALLPAPER, saved);
                        applyPresetArtwork(getSelectedPreset());
                    }
                    if (explicit) Toast.makeText(host,
                            getString(R.string.wallpaper_image_read_failed), Toast.LENGTH_LONG).show();
                    if (onFailed != null) onFailed.run();
                });
            });
        } catch (RuntimeException rejected) {
            Log.w(MainActivity.TAG, "Unable to queue saved wallpaper decode", rejected);
            wallpaperLoadRequested = null;
            if (wallpaperSelectionPending) {
                wallpaperSelectionPending = false;
                Toast.makeText(host, getString(R.string.wallpaper_retry), Toast.LENGTH_LONG).show();
            }
            if (onFailed != null) onFailed.run();
        }
    }

    /**
     * Two passes over the stream: the first reads only the dimensions, the second decodes with a
     * power-of-two inSampleSize. A stream without readable dimensions returns null. For example, a
     * 4000×3000 image needs scale 4 (at 2 it is still 2000 wide, more than 1920), so it decodes to
     * about 1000×750.
     */
    Bitmap decodeWallpaper(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int targetWidth = 1920;
        int targetHeight = 1080;
        int scale = 1;
        // Downsample by powers of two until the image fits within 1920x1080.
        while (bounds.outWidth / scale > targetWidth || bounds.outHeight / scale > targetHeight) scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * Abandons unfinished imports and switches but leaves the committed wallpaper showing.
     */
    void onLeavingWallpaperPage() {
        wallpaperSwitchToken++;
        cancelPendingWallpaperImport();
        cancelPendingWallpaperSwitch();
    }

    /**
     * Stacks the layers in draw order: the AtmosphereDrawable as the root background, then the
     * video TextureView, the image view above it, and the scrim on top. Because the image view
     * covers the video, each path that shows a video hides wallpaperView. Most apply methods
     * return early or skip steps while these views are still null.
     */
    void attachBackgroundLayers(FrameLayout root) {
        homeBackground = new AtmosphereDrawable(getSelectedPreset());
        root.setBackground(homeBackground);
        videoWallpaperView = new TextureView(host);
        videoWallpaperView.setVisibility(View.GONE);
        setCurrentVideoSurfaceListener(videoWallpaperView);
        root.addView(videoWallpaperView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wallpaperView = new ImageView(host);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        wallpaperView.setVisibility(View.GONE);
        root.addView(wallpaperView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrimView = new View(host);
        scrimView.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x8c0b1416, 0xa611191b, 0xc20d1517}));
        root.addView(scrimView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The high elevation draws the label above the wallpaper layers and page content added to the
     * same root.
     */
    void attachLoadingOverlay(FrameLayout root) {
        wallpaperLoadingView = host.auxiliaryText("", 14, 0xfff2f7f5, true);
        wallpaperLoadingView.setGravity(Gravity.CENTER);
        wallpaperLoadingView.setPadding(host.dp(20), host.dp(12), host.dp(20), host.dp(12));
        wallpaperLoadingView.setBackground(host.roundRect(0xe61a2625, 0xa6b9f5e3, host.dp(16)));
        wallpaperLoadingView.setVisibility(View.GONE);
        wallpaperLoadingView.setElevation(host.dp(20));
        root.addView(wallpaperLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void updateVideoTransform(int videoWidth, int videoHeight) {
        updateVideoTransform(videoWallpaperView, videoWidth, videoHeight);
    }

    // Scales the video to cover the view (center crop).
    void updateVideoTransform(TextureView target, int videoWidth, int videoHeight) {
        // Scales the video to the larger of the two ratios and centres it. For example, a
        // 1920×1080 video in a 1000×1000 view gets scale max(0.521, 0.926) = 0.926, a scaled size
        // of 1777.8×1000 and a translation of (−388.9, 0).
        if (target == null || videoWidth <= 0 || videoHeight <= 0 || target.getWidth() <= 0 ||
                target.getHeight() <= 0) return;
        float viewWidth = target.getWidth();
        float viewHeight = target.getHeight();
        float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
        float width = videoWidth * scale;
        float height = videoHeight * scale;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - width) / 2f, (viewHeight - height) / 2f);
        target.setTransform(matrix);
    }

    /**
     * Makes the scrim visible in both cases. true selects the lower-alpha gradient used over
     * video; false selects the default gradient also set in attachBackgroundLayers.
     */
    void updateVideoScrim(boolean active) {
        if (scrimView == null) return;
        scrimView.setVisibility(View.VISIBLE);
        int[] gradient = active ? new int[]{0x540b1416, 0x6411191b, 0x9410181a} :
                new int[]{0x8c0b1416, 0xa611191b, 0xc20d1517};
        scrimView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient));
    }

    /**
     * Plays the saved video on the active view. A player that already holds that URI is reused and
     * resumed once prepared. Otherwise the old one is released and a new muted looping player is
     * built that starts itself when prepared, provided the activity is still resumed. It needs a
     * resumed activity and an available surface; onSurfaceTextureAvailable calls it again when the
     * surface appears.
     */
    void startVideoWallpaper() {
        if (!host.activityResumed || videoWallpaperView == null || !videoWallpaperView.isAvailable()) {
            return;
        }
        String saved = host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
        if (TextUtils.isEmpty(saved)) return;
        if (videoPlayer != null && saved.equals(videoPlayerUri)) {
            if (videoPrepared) {
                try {
                    if (!videoPlayer.isPlaying()) videoPlayer.start();
                    if (pendingWallpaperSwitch == null) hideWallpaperLoading();
                    updateKeepScreenOn();
                } catch (Exception resumeFailed) {
                    Log.w(MainActivity.TAG, "Unable to resume active video wallpaper", resumeFailed);
                    handleVideoWallpaperError(videoPlayer);
                }
            }
            return;
        }
        releaseVideoPlayer();
        SurfaceTexture texture = videoWallpaperView.getSurfaceTexture();
        if (texture == null) return;
        try {
            videoSurface = new Surface(texture);
            MediaPlayer player = new MediaPlayer();
            videoPlayer = player;
            videoPlayerUri = saved;
            videoPrepared = false;
            player.setDataSource(host, Uri.parse(saved));
            player.setSurface(videoSurface);
            player.setVolume(0, 0);
            player.setLooping(true);
            player.setOnVideoSizeChangedListener((mediaPlayer, width, height) ->
                    updateVideoTransform(width, height));
            player.setOnPreparedListener(mediaPlayer -> {
                // A player replaced before its preparation finished is ignored here; it was
                // already released together with its surface.
                if (videoPlayer != mediaPlayer || host.isDestroyed()) return;
                videoPrepared = true;
                mediaPlayer.setVolume(0, 0);
                updateVideoTransform(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                if (host.activityResumed) {
                    try {
                        mediaPlayer.start();
                        updateKeepScreenOn();
                        if (pendingWallpaperSwitch == null) hideWallpaperLoading();
                    } catch (Exception startFailed) {
                        Log.w(MainActivity.TAG, "Unable to start active video wallpaper", startFailed);
                        handleVideoWallpaperError(mediaPlayer);
                    }
                }
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.w(MainActivity.TAG, "Active video wallpaper failed (" + what + ", " + extra + ")");
                handleVideoWallpaperError(mediaPlayer);
                return true;
            });
            player.prepareAsync();
        } catch (Exception playFailed) {
            Log.w(MainActivity.TAG, "Unable to initialize active video wallpaper", playFailed);
            handleVideoWallpaperError(videoPlayer);
        }
    }

    /**
     * Ignores errors from players that are no longer active. It tears down the video layer. With
     * no switch pending, it also clears the failing saved video (only if the key still holds it),
     * falls back through applySavedWallpaper, tells the user and refreshes the gallery. While a
     * switch is pending, the preference is left untouched.
     */
    void handleVideoWallpaperError(MediaPlayer failedPlayer) {
        if (failedPlayer != null && videoPlayer != failedPlayer) return;
        releaseVideoPlayer();
        if (pendingWallpaperSwitch == null) hideWallpaperLoading();
        if (videoWallpaperView != null) videoWallpaperView.setVisibility(View.GONE);
        updateVideoScrim(false);
        if (pendingWallpaperSwitch != null) return;
        String invalidVideo = host.getPrefs().getString(KEY_VIDEO_WALLPAPER, null);
        clearInvalidWallpaperPreference(KEY_VIDEO_WALLPAPER, invalidVideo);
        applySavedWallpaper();
        Toast.makeText(host, getString(R.string.video_wallpaper_load_failed), Toast.LENGTH_LONG).show();
        if ("wallpapers".equals(host.currentPage)) host.renderCurrentPage();
    }

    /**
     * Pauses without releasing, so startVideoWallpaper can resume the same player and position.
     */
    void pauseVideoPlayback() {
        if (videoPlayer != null && videoPrepared) {
            try {
                if (videoPlayer.isPlaying()) videoPlayer.pause();
            } catch (Exception ignored) {
            }
        }
        updateKeepScreenOn();
    }

    void stopVideoPlayback() {
        releaseVideoPlayer();
    }

    /**
     * Fields are cleared before release so any callback arriving meanwhile finds no active player
     * and returns early.
     */
    void releaseVideoPlayer() {
        MediaPlayer player = videoPlayer;
        videoPlayer = null;
        videoPlayerUri = null;
        videoPrepared = false;
        Surface surface = videoSurface;
        videoSurface = null;
        releasePlayerAndSurface(player, surface);
        updateKeepScreenOn();
    }

    /**
     * Ends the transfer session, pauses the active and candidate players, and turns keep-screen-on
     * off directly, whatever activityResumed holds.
     */
    void onPause() {
        closePhoneTransferDialog();
        pauseVideoPlayback();
        PendingWallpaperSwitch pending = pendingWallpaperSwitch;
        if (pending != null && pending.player != null && pending.prepared) {
            try {
                if (pending.player.isPlaying()) pending.player.pause();
            } catch (Exception ignored) {
            }
        }
        host.setKeepScreenOn(false);
    }

    /**
     * Order: bump the switch token so a running copy stops, cancel the import, close the transfer
     * session, fail the pending switch silently, release the active player, then bump the load
     * token so any saved-image decode result is discarded.
     */
    void onDestroy() {
        wallpaperSwitchToken++;
        cancelPendingWallpaperImport();
        closePhoneTransferDialog();
        pauseVideoPlayback();
        cancelPendingWallpaperSwitch();
        releaseVideoPlayer();
        wallpaperLoadToken++;
    }

    /**
     * Routes picker results by request code and ignores cancelled results or results without a
     * URI. A persisted grant lets the content URI be used directly with persistableGranted true;
     * otherwise the file is copied into private storage first.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQUEST_VIDEO_WALLPAPER) {
            if (persistUriReadPermission(data, uri)) beginWallpaperSwitch(
                    uri, true, true, null, null, true);
            else importSelectedWallpaper(uri, true);
            return;
        }
        if (requestCode != REQUEST_WALLPAPER) return;
        if (persistUriReadPermission(data, uri)) beginWallpaperSwitch(
                uri, false, true, null, null, true);
        else importSelectedWallpaper(uri, false);
    }

}
