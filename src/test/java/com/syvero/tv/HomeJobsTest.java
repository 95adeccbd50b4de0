/*
 * Robolectric tests that install fake apps through TestDevice, put some of them on Home by writing
 * through a fresh AppRepository, then start MainActivity and drive it with clicks, key presses,
 * touch events, intents and broadcasts as a user would. Each test checks what the screen shows
 * (visible texts, tagged views, focus, toasts) and what was persisted, reading the saved Home
 * order back through a new repository in savedHomeOrder. Seeding has to happen before the launcher
 * starts so the activity loads that state. After any step whose effect is posted, the tests idle
 * the main looper or call waitForApps before asserting. Views are looked up by tag, either a
 * package name or a fixed tag such as "home-add".
 */
package com.syvero.tv;

import static com.syvero.tv.TestDevice.click;
import static com.syvero.tv.TestDevice.installApp;
import static com.syvero.tv.TestDevice.pressKey;
import static com.syvero.tv.TestDevice.startLauncher;
import static com.syvero.tv.TestDevice.view;
import static com.syvero.tv.TestDevice.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 8 of the Home screen, each run the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeJobsTest {
    /**
     * Writes to storage through its own repository instance, so it only takes effect for an
     * activity started afterwards; addToHome is called in argument order.
     */
    private static void putOnHome(String... packages) {
        AppRepository repository = new AppRepository(RuntimeEnvironment.getApplication());
        for (String packageName : packages) repository.addToHome(packageName);
    }

    /**
     * Reduces entries to package names so a whole list, order included, can be compared with one
     * assertEquals.
     */
    private static List<String> packages(List<AppEntry> apps) {
        List<String> names = new ArrayList<>();
        for (AppEntry app : apps) names.add(app.packageName);
        return names;
    }

    @Test
    public void startShowsClockAppsDockAndComesBackOnTheSavedPage() throws Exception {
        // Movies is installed with the flag set and Music without it, so Home holds one app of
        // each kind.
        installApp("com.example.movies", "Movies", true);
        installApp("com.example.music", "Music", false);
        putOnHome("com.example.music", "com.example.movies");
        // The activity is built through a kept controller rather than startLauncher because the
        // same controller is used for recreate further down.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits until the activity's app list is loaded before any screen text is read.
        TestDevice.waitForApps(activity);

        List<String> texts = visibleTexts(activity.root);
        // Formats today's date with the same pattern resource and default locale the screen uses,
        // so the two strings can be compared exactly.
        String date = new SimpleDateFormat(activity.getString(R.string.home_date_pattern), Locale.getDefault())
                .format(new Date());
        assertTrue(texts.toString(), texts.contains(date));
        // Accepts a 12-hour clock with an AM/PM prefix or a 24-hour clock, e.g. "AM 9:05" or
        // "14:30", but not seconds.
        assertTrue(activity.clockTimeView.getText().toString().matches("(AM |PM )?\\d{1,2}:\\d{2}"));
        assertTrue(texts.contains("Apps"));
        // The count string is formatted with 2 because exactly two packages were put on Home.
        assertTrue(texts.contains(activity.getString(R.string.home_visible_count, 2)));
        assertTrue(texts.containsAll(Arrays.asList("Music", "Movies")));
        assertNotNull(view(activity, "home-add"));
        assertNotNull(view(activity, "home-settings"));
        // Blanking the date and advancing the looper by one minute checks that a scheduled tick
        // rewrites the clock, not just the first layout.
        activity.clockDateView.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(date, activity.clockDateView.getText().toString());

        // A settings row is focused before the rebuild so that both the saved page and the saved
        // focus can be checked.
        click(activity, "home-settings");
        view(activity, "settings-system").requestFocus();
        // recreate destroys and rebuilds the activity, so the instance must be fetched from the
        // controller again and its apps awaited once more.
        controller.recreate();
        activity = controller.get();
        TestDevice.waitForApps(activity);
        assertEquals("settings", activity.currentPage);
        assertTrue(visibleTexts(activity.root).contains(activity.getString(R.string.settings_title)));
        assertEquals("settings-system", TestDevice.focused(activity).getTag());
    }

    @Test
    public void appListFollowsItsRulesAndAFullRemovalDropsThePackageFromHome() throws Exception {
        // Labels mix upper and lower case on purpose so the sort rule below is exercised.
        installApp("com.example.zeta", "zeta", false);
        installApp("com.example.beta", "Beta", true);
        installApp("com.example.alpha", "alpha", false);
        // Both gets a leanback activity here and a second, plain launcher activity below, to check
        // which one the list keeps.
        ComponentName leanback = installApp("com.example.both", "Both", true);
        ComponentName plain = new ComponentName("com.example.both", "com.example.both.PhoneActivity");
        // Registering the activity and a MAIN/LAUNCHER filter makes Robolectric's package manager
        // resolve it as a normal launcher entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(plain);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(plain, filter);
        putOnHome("com.example.zeta", "com.example.beta");

        MainActivity activity = startLauncher();
        // Home apps come first in their saved order (zeta, beta), then the rest by label ignoring
        // case: alpha before Both, whereas a case-sensitive sort would put Both first.
        assertEquals(Arrays.asList("com.example.zeta", "com.example.beta", "com.example.alpha", "com.example.both"),
                packages(activity.apps));
        // Of the two activities in com.example.both, the leanback one is expected to be kept.
        assertEquals(leanback.getClassName(), activity.apps.get(3).activityName);

        TestDevice.uninstallApp("com.example.zeta");
        // The broadcast is sent by hand with a package: data URI, the form the platform uses for
        // package events.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.zeta")));
        // idle runs the receiver; idleFor then advances the clock 400 ms so work posted with a
        // delay also runs before the list is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestDevice.waitForApps(activity);
        // The removal must clear the package from stored Home state as well as from the card row
        // and the list.
        assertFalse(activity.appRepository.isOnHome("com.example.zeta"));
        assertNull(view(activity, "com.example.zeta"));
        assertEquals(Arrays.asList("com.example.beta", "com.example.alpha", "com.example.both"), packages(activity.apps));
    }

    @Test
    public void addAppsDialogAddsTheTickedAppsInOrder() throws Exception {
        installApp("com.example.movies", "Movies", true);
        installApp("com.example.music", "Music", false);
        installApp("com.example.news", "News", true);
        installApp("com.example.atlas", "Atlas", false);
        // News is already on Home, so the dialog must leave it out.
        putOnHome("com.example.news");
        MainActivity activity = startLauncher();

        click(activity, "home-add");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertTrue(visibleTexts(content).containsAll(Arrays.asList("Movies", "Music",
                activity.getString(R.string.app_state_not_added))));
        assertFalse(visibleTexts(content).contains("News"));
        // Add stays disabled until at least one row is ticked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Ticked as Music then Movies, yet the dock is expected to read movies before music, so
        // the order of addition does not follow the order of ticking.
        tickAndAdd(dialog, "Music", "Movies");
        assertEquals(activity.getString(R.string.apps_added_count, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.example.news", "com.example.movies", "com.example.music"),
                packages(activity.homePageController.homeApps()));
        assertNotNull(view(activity, "com.example.music"));

        // A later add goes to the end of the dock at once, as it is saved.
        click(activity, "home-add");
        tickAndAdd((AlertDialog) ShadowDialog.getLatestDialog(), "Atlas");
        assertEquals(Arrays.asList("com.example.news", "com.example.movies", "com.example.music", "com.example.atlas"),
                packages(activity.homePageController.homeApps()));
        // The in-memory dock and the stored order must agree right after the add.
        assertEquals(savedHomeOrder(), packages(activity.homePageController.homeApps()));

        // With all four installed apps now on Home, Add is expected to answer with the
        // no_apps_to_add toast.
        click(activity, "home-add");
        assertEquals(activity.getString(R.string.no_apps_to_add), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ticks each label's row, checks the confirm button names the count, then confirms and idles
     * so the add and its toast run. With two labels the button must read add_selected_apps
     * formatted with 2. A label with no matching row makes rows.get(0) throw, failing the test.
     */
    private static void tickAndAdd(AlertDialog dialog, String... labels) {
        for (String label : labels) {
            ArrayList<View> rows = new ArrayList<>();
            // Matching by content description as well as text finds rows whose label is only in
            // the description.
            dialog.getWindow().getDecorView().findViewsWithText(rows, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            rows.get(0).performClick();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_selected_apps, labels.length),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickingACardStartsTheAppOrSaysItFailed() throws Exception {
        installApp("com.example.music", "Music", false);
        installApp("com.example.movies", "Movies", true);
        putOnHome("com.example.music", "com.example.movies");
        MainActivity activity = startLauncher();

        click(activity, "com.example.music");
        // 200 ms of looper time lets a launch posted with a delay reach startActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.music", "com.example.music.MainActivity"), started.getComponent());
        // The launch from Home must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A leanback-only app has no launch intent, so its activity is started explicitly.
        click(activity, "com.example.movies");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.movies.MainActivity", started.getComponent().getClassName());
        // The explicit start keeps the launcher category.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));

        // With checkActivities on, Robolectric refuses to start an activity that does not resolve,
        // so after the uninstall the launch fails and the launcher must show app_launch_failed
        // instead of recording a start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestDevice.uninstallApp("com.example.movies");
        click(activity, "com.example.movies");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.app_launch_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads storage through a new repository, so it reflects what was saved, not the activity's
     * memory. It keeps loadApps order, which lists Home apps first in their saved order, as
     * appListFollowsItsRules checks.
     */
    private static List<String> savedHomeOrder() {
        AppRepository repository = new AppRepository(RuntimeEnvironment.getApplication());
        List<String> order = new ArrayList<>();
        for (AppEntry app : repository.loadApps()) if (repository.isOnHome(app.packageName)) order.add(app.packageName);
        return order;
    }

    /**
     * Three apps, the first two with the flag set, all put on Home in a, b, c order; focus starts
     * on a.
     */
    private static MainActivity startWithThreeHomeApps() throws Exception {
        installApp("com.example.a", "Alpha", true);
        installApp("com.example.b", "Beta", true);
        installApp("com.example.c", "Gamma", false);
        putOnHome("com.example.a", "com.example.b", "com.example.c");
        return startLauncher();
    }

    @Test
    public void remoteMoveModeMovesSavesFinishesAndCancels() throws Exception {
        MainActivity activity = startWithThreeHomeApps();
        assertEquals("com.example.a", TestDevice.focused(activity).getTag());

        // Centre with the last argument true enters move mode on the focused card and opens its
        // popup.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, true);
        assertEquals("com.example.a", activity.moveModePackage);
        assertTrue(activity.activeAppPopup.isShowing());
        // Each step is saved at once: a, b, c becomes b, a, c.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertEquals(Arrays.asList("com.example.b", "com.example.a", "com.example.c"), savedHomeOrder());
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        // Trace: the second Right gives b, c, a with a last; the third hits the edge and shows the
        // boundary toast; the fourth adds no toast, so the count rises by exactly one.
        int toasts = ShadowToast.shownToastCount();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.move_boundary_last), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.example.b", "com.example.c", "com.example.a"), savedHomeOrder());

        // Up from the popup's top action closes it; Enter then finishes the move.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_UP, false);
        assertNull(activity.activeAppPopup);
        pressKey(activity, KeyEvent.KEYCODE_ENTER, false);
        assertNull(activity.moveModePackage);
        assertEquals(activity.getString(R.string.move_mode_completed), ShadowToast.getTextOfLatestToast());

        // Menu with the last argument true also enters move mode, here on a, which keeps the focus
        // after the last move.
        pressKey(activity, KeyEvent.KEYCODE_MENU, true);
        assertEquals("com.example.a", activity.moveModePackage);
        // Left moves a from last to middle: b, c, a becomes b, a, c, saved at once.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT, false);
        assertEquals(Arrays.asList("com.example.b", "com.example.a", "com.example.c"), savedHomeOrder());
        // Back cancels and restores b, c, a, the order from before this move mode began, and
        // writes it back.
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertNull(activity.moveModePackage);
        assertEquals(activity.getString(R.string.move_mode_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.example.b", "com.example.c", "com.example.a"), savedHomeOrder());

        // One Back in the open popup cancels move mode too, as its hint says.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, true);
        // Left again gives b, a, c for a moment before the single Back restores b, c, a.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT, false);
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertNull(activity.activeAppPopup);
        assertNull(activity.moveModePackage);
        assertEquals(activity.getString(R.string.move_mode_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.example.b", "com.example.c", "com.example.a"), savedHomeOrder());
    }

    /**
     * Gives the view's centre in screen coordinates, e.g. a 200 by 100 view at (40, 60) gives
     * (140, 110).
     */
    private static float[] centreOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    @Test
    public void touchLongPressAndDragPastTheNextCardSavesTheNewOrder() throws Exception {
        MainActivity activity = startWithThreeHomeApps();
        float[] start = centreOnScreen(view(activity, "com.example.a"));
        float[] next = centreOnScreen(view(activity, "com.example.b"));
        long down = SystemClock.uptimeMillis();
        // A down with no movement while the looper advances a full second is held long enough to
        // count as a long press, which enters move mode and opens the popup.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("com.example.a", activity.moveModePackage);
        assertTrue(activity.activeAppPopup.isShowing());

        long now = SystemClock.uptimeMillis();
        // Two moves with the same down time form one gesture: 40 px to start dragging, then 20 px
        // past b's centre to cross it.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, start[0] + 40, start[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_MOVE, next[0] + 20, start[1], 0));
        // A positive translationX shows the card follows the finger during the drag.
        assertTrue(view(activity, "com.example.a").getTranslationX() > 0);
        // Lifting past the next card commits the swap, saves it, shows app_reordered and ends move
        // mode.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, now + 100, MotionEvent.ACTION_UP, next[0] + 20, start[1], 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("com.example.b", "com.example.a", "com.example.c"), savedHomeOrder());
        assertEquals(activity.getString(R.string.app_reordered), ShadowToast.getTextOfLatestToast());
        assertNull(activity.moveModePackage);

        // A mostly vertical move past slop within the card hands the gesture on: lifting launches nothing.
        view(activity, "com.example.c").requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float[] card = centreOnScreen(view(activity, "com.example.c"));
        // Just past the touch slop: if the slop were 16 px, dy would be 20 px, and the move is
        // purely vertical.
        float dy = ViewConfiguration.get(activity).getScaledTouchSlop() + 4;
        down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, card[0], card[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, card[0], card[1] + dy, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, card[0], card[1] + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Nothing started and no move mode: the vertical move hands the gesture away from the
        // card, so the lift is not a click.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.moveModePackage);
    }

    @Test
    public void popupHidesTheAppAndUninstallRefreshesOnReturn() throws Exception {
        MainActivity activity = startWithThreeHomeApps();
        // Focusing b first makes b the target of the popup.
        view(activity, "com.example.b").requestFocus();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, true);
        // One Down from the popup's first focused action lands on the action tagged "hide".
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertEquals("hide", activity.activeAppPopup.getContentView().findFocus().getTag());
        // Hiding b removes its card, marks it hidden in the repository, and moves focus to the
        // next card, c.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, false);
        assertNull(view(activity, "com.example.b"));
        assertTrue(activity.appRepository.isHidden("com.example.b"));
        assertEquals("com.example.c", TestDevice.focused(activity).getTag());

        // A fresh Down on Hide closes the popup and leaves move mode on.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, true);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN, false);
        // The second Down goes past Hide, which closes the popup but keeps c in move mode.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertNull(activity.activeAppPopup);
        assertEquals("com.example.c", activity.moveModePackage);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, true);
        // A plain Centre on the reopened popup triggers its first focused action, which here asks
        // to uninstall c with REQUEST_UNINSTALL.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, false);
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.c", uninstall.intent.getDataString());
        assertEquals(MainActivity.REQUEST_UNINSTALL, uninstall.requestCode);

        // The user declined: the app stays, and after the refresh it keeps the focus.
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestDevice.waitForApps(activity);
        assertEquals("com.example.c", TestDevice.focused(activity).getTag());
        // The remembered package is cleared once the result has been handled.
        assertNull(activity.pendingHomeUninstallPackage);
    }

    @Test
    public void remoteNavigatesBetweenDockGearAndPagesAndHomePressResets() throws Exception {
        MainActivity activity = startWithThreeHomeApps();
        // From the first dock card, Up goes to the settings gear and Down comes back.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_UP, false);
        assertEquals("home-settings", TestDevice.focused(activity).getTag());
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertEquals("com.example.a", TestDevice.focused(activity).getTag());

        // Manage Apps and the wallpaper gallery each go back to the settings page, and only a
        // further Back returns to Home.
        activity.settingsManageController.showManageApps();
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertEquals("settings", activity.currentPage);
        activity.wallpaperController.showWallpaperGallery();
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertEquals("settings", activity.currentPage);
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertEquals("home", activity.currentPage);

        // Move mode is entered and one step is taken, so the Home intent below arrives mid-move.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, true);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        // A Home intent closes the popup, ends move mode and restores a, b, c, the order from
        // before the move.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.activeAppPopup);
        assertNull(activity.moveModePackage);
        assertEquals(Arrays.asList("com.example.a", "com.example.b", "com.example.c"), savedHomeOrder());
        assertEquals("home", activity.currentPage);
    }
}
