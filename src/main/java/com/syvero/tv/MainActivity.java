/*
 * Runs a TV home launcher as one activity that builds a single full-screen shell and swaps its
 * page content between Home, Settings, Wallpapers and Manage apps. Page drawing, wallpaper
 * handling and remote-key handling go to controllers constructed with this activity. onCreate
 * restores saved page and focus state, builds the shell, registers a package-change receiver and
 * renders the page. The lifecycle callbacks then keep the wallpaper, the minute clock and the app
 * list in step. Focus survives re-renders through string focus keys taken from view tags or
 * content descriptions. Shared sizing helpers scale dp values, text sizes and grid counts against
 * a 960x540 dp design size.
 */
package com.syvero.tv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most fields are package-private, so the controllers in this package can read and change page,
 * focus, move-mode and refresh state directly.
 */
public class MainActivity extends Activity {
    static final String TAG = "SyveroLauncher";
    boolean activityResumed;
    private static final String PREFS = "syvero_preferences";
    /**
     * layoutScale divides the screen size in dp by these values, so a 960x540 dp screen gets a
     * scale of exactly 1.0.
     */
    private static final float DESIGN_WIDTH_DP = 960f;
    private static final float DESIGN_HEIGHT_DP = 540f;
    /**
     * Floor for layoutScale. A 600x1000 dp portrait screen computes min(0.625, 1.85) = 0.625,
     * which is raised to 0.80.
     */
    private static final float MIN_LAYOUT_SCALE = 0.80f;
    /**
     * These minimums apply only on non-compact screens, through auxiliaryText and bodyText.
     * Compact screens use a fixed 12 sp floor instead.
     */
    private static final float MIN_TV_AUXILIARY_TEXT_SP = 13f;
    private static final float MIN_TV_BODY_TEXT_SP = 15f;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_CURRENT_PAGE = "state_current_page";
    private static final String STATE_LAST_FOCUSED_PACKAGE =
            "state_last_focused_package";
    private static final String STATE_LAST_HOME_FOCUS_WAS_GEAR =
            "state_last_home_focus_was_gear";
    private static final String STATE_SETTINGS_FOCUS_INDEX =
            "state_settings_focus_index";
    private static final String STATE_MANAGE_FOCUS_PACKAGE =
            "state_manage_focus_package";
    private static final String STATE_MANAGE_FOCUS_INDEX =
            "state_manage_focus_index";
    private static final String STATE_MANAGE_FILTER =
            "state_manage_filter";
    private static final String STATE_MANAGE_FILTER_HAS_FOCUS =
            "state_manage_filter_has_focus";
    private static final String STATE_FOCUSED_VIEW = "state_focused_view";
    /**
     * Delay that collapses a burst of package broadcasts into one app-list refresh.
     */
    private static final long PACKAGE_REFRESH_DEBOUNCE_MS = 400L;
    static final String KEY_HOME_LONG_PRESS_GUIDE_DISMISSED =
            "home_long_press_guide_dismissed";
    /**
     * Request code that onActivityResult matches to treat a result as the end of the uninstall
     * flow.
     */
    static final int REQUEST_UNINSTALL = 2403;
    /**
     * Values held in manageFilter and saved across recreation under STATE_MANAGE_FILTER.
     */
    static final int MANAGE_FILTER_ALL = 0;
    static final int MANAGE_FILTER_HOME = 1;
    static final int MANAGE_FILTER_HIDDEN = 2;
    static final int MANAGE_FILTER_NOT_ADDED = 3;

    /**
     * Created during activity construction on the main thread, so the clock tick and the debounced
     * refresh posted here run on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * Each executor runs its tasks one at a time in submit order. Both are shut down in onDestroy.
     */
    final ExecutorService appExecutor = Executors.newSingleThreadExecutor();
    final ExecutorService wallpaperExecutor =
            Executors.newSingleThreadExecutor();
    final List<AppEntry> apps = new ArrayList<>();
    /** True while the app list should be reloaded on the next resume. */
    boolean appListNeedsRefresh = true;

    FrameLayout root;
    private ScrollView pageScroll;
    LinearLayout content;
    /**
     * renderCurrentPage treats "home", "settings" and "wallpapers" by name and renders Manage apps
     * for any other value.
     */
    String currentPage = "home";
    /**
     * Set at the end of onCreate. Resume, configuration-change and package-refresh paths return
     * early until then.
     */
    boolean initialized;
    TextView clockTimeView;
    TextView clockDateView;
    String lastFocusedPackage;
    boolean lastHomeFocusWasSettingsGear;
    int settingsFocusIndex;
    String manageFocusPackage;
    /**
     * Starts at -1; onCreate keeps that value when a saved bundle lacks the key.
     */
    int manageFocusIndex = -1;
    int manageFilter = MANAGE_FILTER_ALL;
    boolean manageFilterHasFocus;
    String moveModePackage;
    boolean moveModeBoundaryNotified;
    /** Package-order snapshot captured when Move mode starts. */
    final List<String> moveModeOriginalOrder = new ArrayList<>();
    TextView moveModeHintView;
    TextView homeLongPressHintView;
    PopupWindow activeAppPopup;
    boolean homeDialogShowing;
    String pendingHomeUninstallPackage;
    String pendingHomeUninstallFallbackPackage;
    /**
     * Focus key waiting to be applied after the next render. It is cleared on a page change or
     * once focus lands on the matching view.
     */
    private String focusKeyToRestore;
    boolean appRefreshInProgress;
    /** True once the first app list load has been applied. */
    boolean appsLoaded;
    /**
     * Marks fetched app data that is waiting to be rendered. flushPendingAppRefreshRender and
     * beginPageRender clear it after applying the data.
     */
    boolean appRefreshRenderPending;
    /**
     * Guards onDestroy so unregisterReceiver runs only for a receiver that was actually
     * registered.
     */
    private boolean receiverRegistered;

    final HomePageController homePageController =
            new HomePageController(this);
    final SettingsManageController settingsManageController =
            new SettingsManageController(this);
    final WallpaperController wallpaperController =
            new WallpaperController(this);
    final RemoteKeyController remoteKeyController =
            new RemoteKeyController(this);
    AppRepository appRepository;
    boolean lastInputWasTouch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String savedPage = savedInstanceState.getString(
                    STATE_CURRENT_PAGE, "home");
            // Only these three pages are restored. Any other saved value, including "home", leaves
            // the default "home".
            if ("settings".equals(savedPage) || "wallpapers".equals(savedPage)
                    || "manage".equals(savedPage)) {
                currentPage = savedPage;
            }
            focusKeyToRestore = savedInstanceState.getString(
                    STATE_FOCUSED_VIEW);
            // The current field value is the fallback, so a bundle without the key keeps the
            // initial index.
            settingsFocusIndex = savedInstanceState.getInt(
                    STATE_SETTINGS_FOCUS_INDEX, settingsFocusIndex);
            lastFocusedPackage = savedInstanceState.getString(
                    STATE_LAST_FOCUSED_PACKAGE);
            lastHomeFocusWasSettingsGear =
                    savedInstanceState.getBoolean(
                            STATE_LAST_HOME_FOCUS_WAS_GEAR);
            manageFocusPackage = savedInstanceState.getString(
                    STATE_MANAGE_FOCUS_PACKAGE);
            manageFocusIndex = savedInstanceState.getInt(
                    STATE_MANAGE_FOCUS_INDEX, manageFocusIndex);
            manageFilter = savedInstanceState.getInt(
                    STATE_MANAGE_FILTER, MANAGE_FILTER_ALL);
            manageFilterHasFocus = savedInstanceState.getBoolean(
                    STATE_MANAGE_FILTER_HAS_FOCUS);
        }
        // The repository must exist before the receiver is registered, because FULLY_REMOVED
        // broadcasts call appRepository.removePackage.
        appRepository = new AppRepository(this);
        wallpaperController.cleanupUnusedImportedWallpapers();
        setImmersiveMode();
        // buildShell creates root and content, which applySavedWallpaper and renderCurrentPage
        // then use, so it has to run before them.
        buildShell();
        registerPackageChangeReceiver();
        wallpaperController.applySavedWallpaper();
        renderCurrentPage();
        // Set last, so callbacks that check it never touch a shell that is only half built.
        initialized = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_CURRENT_PAGE, currentPage);
        // Stores the tag or "description:" key of the focused view, so onCreate can hand it to
        // restoreFocusAfterRender after recreation.
        outState.putString(STATE_FOCUSED_VIEW, currentFocusKey());
        outState.putInt(STATE_SETTINGS_FOCUS_INDEX, settingsFocusIndex);
        outState.putString(STATE_LAST_FOCUSED_PACKAGE, lastFocusedPackage);
        outState.putBoolean(
                STATE_LAST_HOME_FOCUS_WAS_GEAR,
                lastHomeFocusWasSettingsGear);
        outState.putString(
                STATE_MANAGE_FOCUS_PACKAGE, manageFocusPackage);
        outState.putInt(
                STATE_MANAGE_FOCUS_INDEX, manageFocusIndex);
        outState.putInt(STATE_MANAGE_FILTER, manageFilter);
        outState.putBoolean(
                STATE_MANAGE_FILTER_HAS_FOCUS,
                manageFilterHasFocus);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so later reads see this Home intent rather than the launch intent.
        setIntent(intent);
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            return;
        }
        // Only a MAIN intent carrying a home, launcher or leanback-launcher category counts as a
        // Home press. Other new intents change nothing beyond setIntent.
        if (!intent.hasCategory(Intent.CATEGORY_HOME)
                && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            return;
        }
        // A Home press closes transient popups and dialogs first.
        homePageController.dismissActiveAppPopup();
        homePageController.dismissActiveAddAppsDialog();
        wallpaperController.closePhoneTransferDialog();
        // Leave move mode without applying it, then return to Home.
        if (!TextUtils.isEmpty(moveModePackage)) {
            homePageController.cancelMoveMode();
            // If Home is already showing, cancelling move mode is enough; otherwise the launcher
            // navigates back to Home.
            if (!"home".equals(currentPage)) {
                homePageController.showHomeRestoringAppFocus();
            }
        } else {
            homePageController.showHomeRestoringAppFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        setImmersiveMode();
        // Before onCreate has finished, only the immersive flags are applied.
        if (!initialized) {
            return;
        }
        // Wallpapers are reapplied on each resume, and any video wallpaper waiting to start is
        // started.
        wallpaperController.applySavedWallpaper();
        wallpaperController.applySavedVideoWallpaper();
        wallpaperController.startPendingVideoWallpaper();
        if ("home".equals(currentPage)) {
            homePageController.resetHomeDockScale();
        }
        // The flag is set by schedulePackageRefresh, including for broadcasts that arrived before
        // initialization finished, so changes made while away are picked up here.
        if (appListNeedsRefresh) {
            homePageController.refreshAppsAsync();
        }
        if ("home".equals(currentPage)) {
            updateClockDisplay();
            // Re-arm the minute tick only for visible Home.
            handler.removeCallbacks(clockTick);
            scheduleNextClockTick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!initialized) {
            return;
        }
        // Captures focus before the rebuild. The pending key is replaced only when something is
        // focused, so a key still waiting from onCreate is not lost.
        String currentKey = currentFocusKey();
        if (!TextUtils.isEmpty(currentKey)) {
            focusKeyToRestore = currentKey;
        }
        // The viewport is resized first, so the controllers and the re-render work with the new
        // width.
        updatePageViewport();
        homePageController.onConfigurationChanged();
        wallpaperController.onConfigurationChanged();
        renderCurrentPage();
    }

    @Override
    protected void onDestroy() {
        activityResumed = false;
        wallpaperController.onDestroy();
        // Drops pending clock ticks and debounced refreshes, so no posted runnable reaches a
        // destroyed activity.
        handler.removeCallbacks(clockTick);
        handler.removeCallbacks(packageRefreshRunnable);
        if (receiverRegistered) {
            unregisterReceiver(packageChangeReceiver);
            receiverRegistered = false;
        }
        // shutdownNow interrupts running work and discards queued tasks on both executors.
        appExecutor.shutdownNow();
        wallpaperExecutor.shutdownNow();
        super.onDestroy();
    }

    private void registerPackageChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, and the filter matches them only when this
        // scheme is declared.
        filter.addDataScheme("package");
        // The overload that takes Context.RECEIVER_NOT_EXPORTED exists from API 33; older releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(
                    packageChangeReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageChangeReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Debounces refreshes. Broadcasts at 0, 100 and 250 ms keep removing the pending runnable, so
     * only one refresh runs, at 650 ms.
     */
    private void schedulePackageRefresh() {
        appListNeedsRefresh = true;
        // Before initialization only the flag is set. The first onResume after setup then performs
        // the refresh.
        if (!initialized) {
            return;
        }
        handler.removeCallbacks(packageRefreshRunnable);
        handler.postDelayed(packageRefreshRunnable, PACKAGE_REFRESH_DEBOUNCE_MS);
    }

    private final Runnable packageRefreshRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (!initialized) {
                        return;
                    }
                    homePageController.refreshAppsAsync();
                }
            };

    private final BroadcastReceiver packageChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    boolean replacing = intent.getBooleanExtra(
                            Intent.EXTRA_REPLACING,
                            false);
                    // A REMOVED broadcast with EXTRA_REPLACING is part of an update, and the
                    // broadcasts that follow it trigger the refresh instead.
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                            && replacing) {
                        return;
                    }
                    if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                        // getSchemeSpecificPart turns a "package:com.example.app" URI into the
                        // bare package name "com.example.app".
                        Uri data = intent.getData();
                        if (data != null) {
                            appRepository.removePackage(
                                    data.getSchemeSpecificPart());
                        }
                    }
                    // Every action not skipped above, including FULLY_REMOVED after its repository
                    // removal, ends in one debounced refresh.
                    schedulePackageRefresh();
                }
            };

    // Minute-tick postDelayed chain. Started only when Home becomes visible
    // and removed in onPause().
    final Runnable clockTick = new Runnable() {
        // Once the page is no longer Home, the chain ends here without scheduling another tick.
        @Override
        public void run() {
            if (!"home".equals(currentPage)) {
                return;
            }
            updateClockDisplay();
            scheduleNextClockTick();
        }
    };
    /**
     * Renders whichever page currentPage names and then posts a focus restore. Focus is captured
     * first, so a re-render of the same page keeps the user's position.
     */
    void renderCurrentPage() {
        String currentKey = currentFocusKey();
        // A pending key, for example from saved state or a configuration change, takes priority
        // over whatever is focused during the rebuild.
        if (TextUtils.isEmpty(focusKeyToRestore)
                && !TextUtils.isEmpty(currentKey)) {
            focusKeyToRestore = currentKey;
        }
        if ("home".equals(currentPage)) {
            homePageController.showHome();
        } else if ("settings".equals(currentPage)) {
            settingsManageController.showSettings();
        } else if ("wallpapers".equals(currentPage)) {
            wallpaperController.showWallpaperGallery();
        } else {
            settingsManageController.showManageApps();
        }
        restoreFocusAfterRender();
    }

    /**
     * Builds a focus key from the focused view's non-empty String tag. If there is none, it uses
     * "description:" plus the view's content description. It returns null when nothing is focused
     * or the view has neither.
     */
    private String currentFocusKey() {
        View focused = root == null ? null : root.findFocus();
        if (focused == null) {
            return null;
        }
        Object tag = focused.getTag();
        if (tag instanceof String && !TextUtils.isEmpty((String) tag)) {
            return (String) tag;
        }
        CharSequence description = focused.getContentDescription();
        if (!TextUtils.isEmpty(description)) {
            return "description:" + description;
        }
        return null;
    }

    /**
     * The restore is posted to the root view, so it runs after the views added by this render are
     * attached.
     */
    private void restoreFocusAfterRender() {
        if (TextUtils.isEmpty(focusKeyToRestore) || root == null) {
            return;
        }
        final String key = focusKeyToRestore;
        root.post(() -> {
            // Skip if the pending focus key changed before this post ran.
            if (!TextUtils.equals(key, focusKeyToRestore)) {
                return;
            }
            View target = findViewWithFocusKey(root, key);
            if (target != null && target.isFocusable()
                    && target.requestFocus()) {
                // The key is kept if no matching focusable view accepts focus, so a later render
                // can try again.
                focusKeyToRestore = null;
            }
        });
    }

    /**
     * Searches the tree depth-first. A view's own tag is checked before its children, and a
     * description match on the view itself is checked only after its children.
     */
    private View findViewWithFocusKey(View view, String key) {
        if (view == null) {
            return null;
        }
        Object tag = view.getTag();
        if (key.equals(tag) && view.isFocusable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View match = findViewWithFocusKey(
                        group.getChildAt(index), key);
                if (match != null) {
                    return match;
                }
            }
        }
        // For the key "description:Settings", this returns a focusable view whose content
        // description equals "Settings" exactly.
        if (key.startsWith("description:")
                && view.isFocusable()
                && TextUtils.equals(
                key.substring("description:".length()),
                view.getContentDescription())) {
            return view;
        }
        return null;
    }

    /**
     * Begins a page-content transition.
     *
     *   Fade branch (real page-to-page change, e.g. Home -> Settings):
     *     alpha = 0f, translationY = +dp(8). finishPageRender later
     *     animates alpha -> 1f and translationY -> 0f.
     *
     *   Reset branch (same-page re-render / configuration rebuild):
     *     alpha = 1f, translationY = 0f, after cancelling any in-flight
     *     animation so a leftover offset from a previous fade cannot stay.
     */
    boolean beginPageRender(String page) {
        boolean pageChanged = !page.equals(currentPage);
        if (pageChanged) {
            focusKeyToRestore = null;
        }
        // Move-mode state is cleared only when switching to a page other than Home. Re-rendering
        // Home keeps any move in progress.
        if (pageChanged && !"home".equals(page)) {
            // Apply any already-fetched app list when leaving Home.
            homePageController.applyPendingAppListRefresh();
            appRefreshRenderPending = false;
            // Clear move-mode state before rendering another page.
            moveModePackage = null;
            moveModeOriginalOrder.clear();
            moveModeHintView = null;
        }
        currentPage = page;
        content.animate().cancel();
        if (pageChanged) {
            content.setAlpha(0f);
            content.setTranslationY(dp(8));
        } else {
            content.setAlpha(1f);
            content.setTranslationY(0f);
        }
        return pageChanged;
    }

    /**
     * With false, content keeps the reset values from beginPageRender and nothing animates.
     */
    void finishPageRender(boolean animateTransition) {
        if (animateTransition) {
            // Fade in the new content layer from beginPageRender's baseline.
            content.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(180L)
                    .start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityResumed = false;
        // Stops the minute chain while Home is not visible. onResume re-arms it.
        handler.removeCallbacks(clockTick);
        wallpaperController.onPause();
    }

    /**
     * Gives RemoteKeyController the default Activity handling. Calling the overridden
     * dispatchKeyEvent would route straight back into the controller.
     */
    boolean dispatchKeyEventToSuper(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Same reason as dispatchKeyEventToSuper: reaches Activity.onKeyDown without re-entering the
     * controller.
     */
    boolean onKeyDownSuper(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void setImmersiveMode() {
        Window window = getWindow();
        // Hides the status and navigation bars with the sticky immersive flag. The flags are set
        // again on each onResume.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** Keeps the window awake while requested. */
    void setKeepScreenOn(boolean keep) {
        if (keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void scheduleNextClockTick() {
        // Targets 50 ms past the next whole minute. At 20,500 ms into a minute the delay is 60,000
        // - 20,500 + 50 = 39,550 ms.
        long nowMs = System.currentTimeMillis();
        long msIntoMinute = nowMs % 60_000L;
        long millisToNextMinute = 60_000L - msIntoMinute + 50L;
        // Removing first leaves exactly one tick queued, even when resume and the tick itself both
        // schedule.
        handler.removeCallbacks(clockTick);
        handler.postDelayed(clockTick, millisToNextMinute);
    }

    /**
     * Applies a pending app refresh only when Home is visible and no move
     * mode, dialog or popup is showing over it.
     */
    void flushPendingAppRefreshRender() {
        boolean popupShowing =
                activeAppPopup != null && activeAppPopup.isShowing();
        if (!appRefreshRenderPending || !initialized
                || !"home".equals(currentPage)
                || !TextUtils.isEmpty(moveModePackage)
                || homeDialogShowing || popupShowing) {
            return;
        }
        // The pending data is applied before the flag is cleared, and the page is then re-rendered
        // with it.
        homePageController.applyPendingAppListRefresh();
        appRefreshRenderPending = false;
        renderCurrentPage();
    }

    private void buildShell() {
        root = new FrameLayout(this);
        // Layers are added in z-order: the background first, page scroll content above it, and the
        // loading overlay added last so it draws over the page.
        wallpaperController.attachBackgroundLayers(root);

        pageScroll = new ScrollView(this);
        pageScroll.setFillViewport(true);
        pageScroll.setClipChildren(false);
        pageScroll.setVerticalScrollBarEnabled(false);
        // Overscroll effects show only when the page is taller than the viewport.
        pageScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Keep the ScrollView itself from taking focus.
        pageScroll.setFocusable(false);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(pageScroll, scrollParams);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Lets the page root hold focus when no child has it.
        content.setFocusableInTouchMode(true);
        content.setClipChildren(false);
        pageScroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        wallpaperController.attachLoadingOverlay(root);

        setContentView(root);
        // Replaces the full-width layout params with a centered, capped page width.
        updatePageViewport();
    }

    private void updatePageViewport() {
        if (pageScroll == null) {
            return;
        }
        // Limits the page to a 16:9 column. On a 1280x540 dp screen, min(1280, 540 x 16/9 = 960)
        // gives 960 dp. At density 2.0 that is 1920 px, centered horizontally.
        float density = getResources().getDisplayMetrics().density;
        float width = Math.min(
                screenWidthDp(), screenHeightDp() * (16f / 9f));
        // Kept at least 1 px so the width is never zero or negative.
        int pageWidth = Math.max(1, Math.round(width * density));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A width of zero pixels is skipped. Otherwise rounding cannot push the page past the
        // physical screen.
        if (screenWidth > 0) {
            pageWidth = Math.min(pageWidth, screenWidth);
        }
        pageScroll.setLayoutParams(new FrameLayout.LayoutParams(
                pageWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL));
    }

    SharedPreferences getPrefs() {
        // Every caller shares this single private preferences file.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh the app list after the uninstall flow returns.
        if (requestCode == REQUEST_UNINSTALL) {
            // The refresh runs whatever the result code is, and the uninstall result is not passed
            // on to the wallpaper controller.
            schedulePackageRefresh();
            return;
        }
        wallpaperController.handleActivityResult(
                requestCode, resultCode, data);
    }

    void updateClockDisplay() {
        Date now = new Date();
        if (clockTimeView != null) {
            // Formatters are created on every update, so changes to the 24-hour setting or the
            // locale appear on the next tick. The 12-hour pattern puts the marker first, as in "PM
            // 3:07".
            String pattern = DateFormat.is24HourFormat(this)
                    ? "HH:mm" : "a h:mm";
            SimpleDateFormat timeFormat =
                    new SimpleDateFormat(pattern, Locale.getDefault());
            clockTimeView.setText(timeFormat.format(now));
        }
        if (clockDateView != null) {
            // The date pattern comes from string resources, so each locale's resources can set its
            // own layout.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    getString(R.string.home_date_pattern), Locale.getDefault());
            clockDateView.setText(dateFormat.format(now));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes through the controller. It can fall back to
        // dispatchKeyEventToSuper.
        return remoteKeyController.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The controller returns true when it handled Back itself, for example by leaving a
        // sub-page. Otherwise the default Activity behaviour runs.
        if (remoteKeyController.navigateBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return remoteKeyController.onKeyDown(keyCode, event);
    }

    /**
     * Builds a focusable pill button with a one-line title and an optional subtitle of up to two
     * lines. Focus swaps the fill and stroke colours and scales the button by 3 percent.
     */
    private View actionButton(
            String title, String subtitle, final Runnable action) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(
                dp(16), dp(8), dp(16), dp(8));
        button.setMinimumWidth(dp(145));
        // Minimum height comes from touchTargetPx rather than dp, so the 48 dp target is sized by
        // ResponsiveActionMetrics' touch-target rule.
        button.setMinimumHeight(touchTargetPx(48f));
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(
                roundRect(
                        0x1effffff,
                        0x334f6965,
                        dp(14)));

        TextView titleText = bodyText(
                title, 14, 0xffe5efec, true);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        button.addView(titleText);

        // With an empty or null subtitle, only the title is added.
        if (!TextUtils.isEmpty(subtitle)) {
            TextView status = auxiliaryText(
                    subtitle, 11, 0xff9fb1ae, false);
            status.setMaxLines(2);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setPadding(0, dp(2), 0, 0);
            button.addView(status);
        }

        button.setOnFocusChangeListener((view, focused) -> {
            button.setBackground(
                    roundRect(
                            focused
                                    ? 0x3a9ce0c8
                                    : 0x1effffff,
                            focused
                                    ? 0xd4b9f5e3
                                    : 0x334f6965,
                            dp(14)));
            button.setScaleX(focused ? 1.03f : 1f);
            button.setScaleY(focused ? 1.03f : 1f);
        });
        // Clicks run the caller's Runnable. Focused D-pad center presses reach it through the
        // click.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    View taggedActionButton(
            String title,
            String subtitle,
            Runnable action,
            String focusKey) {
        View button = actionButton(title, subtitle, action);
        // The tag is the focus key that currentFocusKey saves and findViewWithFocusKey restores
        // after a re-render.
        button.setTag(focusKey);
        return button;
    }

    private LinearLayout.LayoutParams spacedButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(58));
        params.leftMargin = dp(9);
        return params;
    }

    TextView text(String value, float size, int color, boolean bold) {
        // A minimum of 0 leaves only the compact-screen floor in effect.
        return text(value, size, color, bold, 0f);
    }

    TextView auxiliaryText(
            String value, float size, int color, boolean bold) {
        return text(
                value, size, color, bold, MIN_TV_AUXILIARY_TEXT_SP);
    }

    TextView bodyText(
            String value, float size, int color, boolean bold) {
        return text(
                value, size, color, bold, MIN_TV_BODY_TEXT_SP);
    }

    private TextView text(
            String value, float size, int color, boolean bold,
            float minNonCompactSp) {
        TextView view = new TextView(this);
        view.setText(value);
        // Scales the requested size by layoutScale and then applies a floor. An 11 sp auxiliary
        // label at scale 1.0 on a TV becomes max(13, 11) = 13 sp. On a compact screen at scale 0.8
        // it becomes max(12, 8.8) = 12 sp.
        float scaledSize = size * layoutScale();
        if (isCompactScreen()) {
            scaledSize = Math.max(12f, scaledSize);
        } else if (minNonCompactSp > 0f) {
            scaledSize = Math.max(minNonCompactSp, scaledSize);
        }
        view.setTextSize(scaledSize);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create(
                bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        // Without font padding, the text height matches the glyphs, which keeps tight layouts
        // aligned.
        view.setIncludeFontPadding(false);
        return view;
    }

    GradientDrawable roundRect(int color, int stroke, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        // A stroke colour with zero alpha produces no border at all.
        if (Color.alpha(stroke) > 0) {
            background.setStroke(dp(1), stroke);
        }
        return background;
    }

    int dp(float value) {
        // Converts design dp to pixels using the display density and layoutScale, both read fresh
        // on each call, through ResponsiveActionMetrics.
        return ResponsiveActionMetrics.scaledDpPx(
                value,
                getResources().getDisplayMetrics().density,
                layoutScale());
    }

    int touchTargetPx(float valueDp) {
        float density =
                getResources().getDisplayMetrics().density;
        return ResponsiveActionMetrics.touchTargetPx(
                valueDp, density, layoutScale());
    }

    int screenWidthDp() {
        // Uses the configuration's width when it is set. When it is 0, it derives the width from
        // pixels, for example 1920 px / 2.0 = 960 dp.
        int configuredWidth =
                getResources().getConfiguration().screenWidthDp;
        return configuredWidth > 0
                ? configuredWidth
                : Math.round(getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density);
    }

    /**
     * Same fallback as screenWidthDp, using the height in pixels.
     */
    int screenHeightDp() {
        int configuredHeight =
                getResources().getConfiguration().screenHeightDp;
        return configuredHeight > 0
                ? configuredHeight
                : Math.round(getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density);
    }

    /**
     * Takes the smaller of the two axis ratios, so the layout fits both dimensions. 1280x720 dp
     * gives min(1.333, 1.333) = 1.333, and 960x540 dp gives 1.0.
     */
    float layoutScale() {
        float widthScale = Math.max(1, screenWidthDp()) / DESIGN_WIDTH_DP;
        float heightScale = Math.max(1, screenHeightDp()) / DESIGN_HEIGHT_DP;
        return Math.max(MIN_LAYOUT_SCALE,
                Math.min(widthScale, heightScale));
    }

    /**
     * Compact means narrower than 600 dp, or nearly square or taller than wide. An 800x720 dp
     * window has a ratio of 1.11 and counts as compact.
     */
    boolean isCompactScreen() {
        int widthDp = screenWidthDp();
        int heightDp = screenHeightDp();
        return widthDp < 600
                || (heightDp > 0
                && (float) widthDp / heightDp < 1.15f);
    }

    boolean isLowHeightScreen() {
        return screenHeightDp() < 460;
    }

    /**
     * Portrait phone-sized screens, where the Home rail switches to paged snapping.
     */
    boolean isNarrowPortraitScreen() {
        return screenWidthDp() < 600 && screenHeightDp() > screenWidthDp();
    }

    /**
     * Smaller cards on compact or short screens, where the taller cards would not fit.
     */
    private int standardHomeCardWidthDp() {
        return isCompactScreen() || isLowHeightScreen() ? 126 : 148;
    }

    /**
     * How many cards fit side by side in portrait. For 400x800 dp: scale 0.8, padding 24,
     * available 400 - 38.4 = 361.6, one card 138 x 0.8 = 110.4, floor(3.27) = 3. Other screens use
     * a single slot.
     */
    private int homeDockSlotCount() {
        if (!isNarrowPortraitScreen()) {
            return 1;
        }
        float spacedCardDp = standardHomeCardWidthDp() + 12f;
        float availableDp =
                screenWidthDp() - pageHorizontalPadding() * 2f * layoutScale();
        return Math.max(
                1, (int) Math.floor(
                        availableDp / (spacedCardDp * layoutScale())));
    }

    /**
     * Smoothly keeps the focused Home item visible. On narrow portrait
     * screens the rail snaps to the page that holds the item.
     */
    void snapHomeDockToFocusedItem(
            HorizontalScrollView rail, LinearLayout cards, View item) {
        // Nothing is scrolled if any of the views is missing. The work is posted so the item's
        // position reflects the latest layout.
        if (rail == null || cards == null || item == null) {
            return;
        }
        rail.post(() -> {
            if (!item.isAttachedToWindow()) {
                return;
            }
            int childIndex = cards.indexOfChild(item);
            if (childIndex < 0) {
                return;
            }
            if (isNarrowPortraitScreen()) {
                // Rounds the index down to the start of its page. With 3 slots, index 4 snaps to
                // the card at index 3.
                int pageStart = (childIndex / homeDockSlotCount())
                        * homeDockSlotCount();
                View pageCard = cards.getChildAt(pageStart);
                if (pageCard == null) {
                    return;
                }
                int pageStartScroll = pageCard.getLeft();
                int maxAfterPage = Math.max(
                        0, cards.getWidth() - rail.getWidth());
                // Clamped so the last page cannot scroll past the end of the cards.
                pageStartScroll = Math.max(0, Math.min(pageStartScroll, maxAfterPage));
                rail.smoothScrollTo(pageStartScroll, 0);
                return;
            }
            // Scrolls only when the item sits within 8 dp of an edge. With scroll 0, a rail 1000
            // px wide, an item ending at 1020 px and a margin of 16 px, the target is 1020 + 16 -
            // 1000 = 36.
            int currentScroll = rail.getScrollX();
            int margin = dp(8);
            int targetScroll = currentScroll;
            if (item.getLeft() < currentScroll + margin) {
                targetScroll = item.getLeft() - margin;
            } else if (item.getRight() > currentScroll
                    + rail.getWidth() - margin) {
                targetScroll = item.getRight() + margin - rail.getWidth();
            }
            int clampedScroll = Math.max(0, Math.min(
                    targetScroll, Math.max(0, cards.getWidth() - rail.getWidth())));
            rail.smoothScrollTo(clampedScroll, 0);
        });
    }

    /**
     * Snaps a portrait Home rail to the nearest page start after a
     * finger release.
     */
    void snapHomeDockToNearestPage(
            HorizontalScrollView rail, LinearLayout cards) {
        // Only narrow portrait rails with at least two cards are snapped.
        if (!isNarrowPortraitScreen() || cards.getChildCount() < 2) {
            return;
        }
        int pageSize = homeDockSlotCount();
        int scrollMax = Math.max(0, cards.getWidth() - rail.getWidth());
        int closestDistance = Integer.MAX_VALUE;
        int closestScroll = 0;
        int currentScroll = rail.getScrollX();
        // Checks the clamped left edge of each page's first card, stepping by the slot count.
        for (int start = 0; start < cards.getChildCount(); start += pageSize) {
            int pageStartScroll = Math.max(
                    0, Math.min(cards.getChildAt(start).getLeft(), scrollMax));
            int distance = Math.abs(pageStartScroll - currentScroll);
            // The strict comparison means that when two pages are equally close, the earlier one
            // wins.
            if (distance < closestDistance) {
                closestDistance = distance;
                closestScroll = pageStartScroll;
            }
        }
        rail.smoothScrollTo(closestScroll, 0);
    }

    /**
     * In portrait the card widens to fill its slot. With the 400 dp example from
     * homeDockSlotCount: 361.6 / (3 x 0.8) - 12 = 138.67, rounded to 139, never below 72.
     */
    int homeCardWidthDp() {
        int preferred = standardHomeCardWidthDp();
        if (!isNarrowPortraitScreen()) {
            return preferred;
        }
        float availableDp =
                screenWidthDp() - pageHorizontalPadding() * 2f * layoutScale();
        int minimumCard = 72;
        return Math.max(
                minimumCard,
                Math.round(availableDp / (homeDockSlotCount() * layoutScale()) - 12f));
    }

    int homeCardHeightDp() {
        // Card height follows the same compact or low-height switch as standardHomeCardWidthDp.
        return isCompactScreen() || isLowHeightScreen() ? 144 : 164;
    }

    /**
     * Columns are counted from the 16:9 viewport minus padding. 1280x720 dp gives 1280 - 136 =
     * 1144, so 3 columns. 960x540 dp gives 960 - 136 = 824, so 2 columns. Compact screens use 1
     * column.
     */
    int wallpaperColumnCount() {
        if (isCompactScreen()) {
            return 1;
        }
        int sixteenByNineWidth = Math.round(screenHeightDp() * 16f / 9f);
        int usableViewportWidth = Math.min(screenWidthDp(), sixteenByNineWidth);
        int contentWidth =
                usableViewportWidth - pageHorizontalPadding() * 2;
        return contentWidth >= 960 ? 3 : 2;
    }

    /**
     * About one fourteenth of the width, held between 16 and 24 dp on compact screens and between
     * 40 and 68 dp otherwise. Integer division makes 960 / 14 = 68.
     */
    int pageHorizontalPadding() {
        int availableWidth = screenWidthDp();
        if (isCompactScreen()) {
            return Math.max(
                    16, Math.min(24, availableWidth / 14));
        }
        return Math.max(
                40, Math.min(68, availableWidth / 14));
    }
}
