/*
 * Helpers shared by the launcher tests: they set up Robolectric's package manager and operate
 * MainActivity through its view tags, keys and executors. Each interaction ends by idling the main
 * looper, so queued UI work has run before the caller asserts. installApp and uninstallApp both
 * use the class name packageName.MainActivity, so an app installed by one can be removed by the
 * other. startLauncher and waitForApps wait for the app executor's load before returning.
 */
package com.syvero.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Installs apps on Robolectric's stand-in device and drives the launcher the way a user would. */
final class TestDevice {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private TestDevice() {
    }

    /**
     * Adds an activity named packageName.MainActivity, sets the label on both the activity and its
     * application, and gives it a MAIN filter in either the LEANBACK_LAUNCHER or the LAUNCHER
     * category, so a query for that category finds it.
     */
    static ComponentName installApp(String packageName, String label, boolean leanback) {
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(leanback ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        // Any exception from registering the filter is rethrown unchecked, so callers need no
        // throws clause.
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return component;
    }

    static void uninstallApp(String packageName) {
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Removes both the activity and its package, so neither launcher queries nor package
        // lookups still find it.
        packageManager.removeActivity(new ComponentName(packageName, packageName + ".MainActivity"));
        packageManager.removePackage(packageName);
    }

    static MainActivity startLauncher() throws Exception {
        // setup takes the activity through create, start, post-create, resume and visible before
        // the app load is awaited.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForApps(controller.get());
        return controller.get();
    }

    /** Lets the one-thread app executor finish its load, then runs what it posted. */
    static void waitForApps(MainActivity activity) throws Exception {
        // On one thread an empty task completes only after every task queued ahead of it, so get
        // blocks until the load is done.
        activity.appExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A remote key press, delivered as a TV delivers it: the whole press goes through the view root
     * of the window that holds focus when it starts, a focusable popup that shows or else the
     * activity. A long press sends the repeat that carries FLAG_LONG_PRESS before the release.
     */
    static void pressKey(MainActivity activity, int keyCode, boolean longPress) {
        // A popup that is null, not showing or not focusable leaves the activity window as the
        // target.
        PopupWindow popup = activity.activeAppPopup;
        View activityWindow = activity.getWindow().getDecorView();
        View focusedWindow = popup != null && popup.isShowing() && popup.isFocusable()
                ? popup.getContentView().getRootView() : activityWindow;
        // Focus moves only when the target lacks it; the activity window loses focus before a
        // popup gains it, so just one window reports focus.
        if (!focusedWindow.hasWindowFocus()) {
            if (focusedWindow != activityWindow) windowFocus(activityWindow, false);
            windowFocus(focusedWindow, true);
        }
        ViewRootImpl window = focusedWindow.getViewRootImpl();
        // All events share one down time; a long press adds a repeat at +600 ms with repeat count
        // 1 and FLAG_LONG_PRESS, and the release comes at +700 ms.
        long now = SystemClock.uptimeMillis();
        deliver(window, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        if (longPress) {
            deliver(window, new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, keyCode, 1, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS));
        }
        deliver(window, new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, keyCode, 0));
        // Advancing 700 ms of looper time runs any delayed messages that fall within the press's
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * Calls the view root's window-focus callback through its Robolectric shadow, as the window
     * manager would, then runs what that queued.
     */
    private static void windowFocus(View window, boolean focused) {
        ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(focused);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(ViewRootImpl window, KeyEvent event) {
        // Dispatches through the view root's input path rather than to one view, so focus search
        // and key handling run as for a real key.
        window.dispatchInputEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(MainActivity activity, String tag) {
        return activity.root.findViewWithTag(tag);
    }

    static void click(MainActivity activity, String tag) {
        // Throws NullPointerException when no view carries the tag.
        view(activity, tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View focused(MainActivity activity) {
        // Null when nothing under root has focus.
        return activity.root.findFocus();
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Skips an invisible or gone view together with its whole subtree; empty texts are left
        // out, and order is a depth-first walk.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collectTexts(group.getChildAt(index), texts);
        }
    }
}
