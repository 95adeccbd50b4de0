/*
 * Checks the Settings page and the Manage apps page by clicking tagged views and pressing keys
 * through TestDevice. Each step is checked against activity.currentPage, focus, toasts and the
 * intents Robolectric records as started. The first test opens each settings entry with no system
 * screens registered, so each entry must toast. It then registers settings activities with
 * addSystemScreen, and the same clicks must start them. The second test installs four apps, seeds
 * Home and hidden state before the launcher starts, and walks the filters, hide and show, add to
 * Home, two uninstalls and Back, reading row order through rows.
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

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: the Settings page and the Manage apps page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsPagesTest {
    /**
     * Registers an activity in the settings package named after the action and gives it a filter
     * for that action in the DEFAULT category, which implicit startActivity resolution requires,
     * so an intent with the action resolves to it.
     */
    private static void addSystemScreen(String action) throws Exception {
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings." + action);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    /** The packages of the Manage apps rows, top to bottom. */
    private static List<String> rows(MainActivity activity) {
        // Each direct child of content is checked for a manage-open tag of each of the four test
        // packages; the list follows child order, so it shows how the page sorts its rows.
        List<String> packages = new ArrayList<>();
        for (int index = 0; index < activity.content.getChildCount(); index++) {
            for (String packageName : new String[] {"com.example.a", "com.example.b", "com.example.c", "com.example.d"}) {
                if (activity.content.getChildAt(index).findViewWithTag("manage-open-" + packageName) != null) {
                    packages.add(packageName);
                }
            }
        }
        return packages;
    }

    @Test
    public void gearOpensSettingsWhoseEntriesLeadOnOrSayWhatIsMissing() throws Exception {
        MainActivity activity = startLauncher();
        // No such package is installed, yet the subtitle below is expected to count this single
        // hidden entry.
        activity.appRepository.setHidden("com.example.gone", true);
        click(activity, "home-settings");
        assertEquals("settings", activity.currentPage);
        assertTrue(visibleTexts(activity.root).contains(activity.getString(R.string.settings_hidden_apps_subtitle, 1)));

        click(activity, "settings-wallpaper");
        assertEquals("wallpapers", activity.currentPage);
        // Back from the wallpaper page must return to Settings with focus restored on the entry
        // that opened it.
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertEquals("settings-wallpaper", TestDevice.focused(activity).getTag());
        click(activity, "settings-manage");
        assertEquals("manage", activity.currentPage);
        // The settings-* clicks that follow rely on this returning to the Settings page.
        click(activity, "manage-settings");

        // checkActivities(true) makes startActivity throw when no activity matches, as on a
        // device, so with no settings screens registered the launcher takes its unavailable paths.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, "settings-launcher");
        assertEquals(activity.getString(R.string.default_launcher_settings_unavailable),
                ShadowToast.getTextOfLatestToast());
        click(activity, "settings-system");
        assertEquals(activity.getString(R.string.system_settings_unavailable), ShadowToast.getTextOfLatestToast());
        // With only device info registered, the system entry must start it and toast that it fell
        // back.
        addSystemScreen(Settings.ACTION_DEVICE_INFO_SETTINGS);
        click(activity, "settings-system");
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.system_settings_fallback), ShadowToast.getTextOfLatestToast());

        // Once home and general settings both resolve, the entries start them directly; the
        // unchanged toast count shows no fallback or unavailable toast appeared.
        addSystemScreen(Settings.ACTION_HOME_SETTINGS);
        addSystemScreen(Settings.ACTION_SETTINGS);
        int toasts = ShadowToast.shownToastCount();
        click(activity, "settings-launcher");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "settings-system");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(toasts, ShadowToast.shownToastCount());

        click(activity, "settings-home");
        assertEquals("home", activity.currentPage);
    }

    private static void uninstallFromManage(MainActivity activity, String packageName, boolean confirm)
            throws Exception {
        // Focuses the uninstall button and presses center as the remote does, so the key path is
        // tested rather than performClick.
        view(activity, "manage-uninstall-" + packageName).requestFocus();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER, false);
        // The launcher must have started the uninstall for a result; that intent is the one
        // answered below.
        Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // On confirm the package is removed before the result arrives; on cancel it stays
        // installed.
        if (confirm) TestDevice.uninstallApp(packageName);
        shadowOf(activity).receiveResult(uninstall, confirm ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // 400 ms of looper time runs messages due after the result, then waitForApps drains the
        // app reload and what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestDevice.waitForApps(activity);
    }

    @Test
    public void manageFiltersActionsAndBack() throws Exception {
        installApp("com.example.a", "Alpha", true);
        installApp("com.example.b", "Beta", true);
        installApp("com.example.c", "Gamma", false);
        installApp("com.example.d", "Delta", false);
        // The state is written before startLauncher, so the first load already sees a and b on
        // Home, with b hidden.
        AppRepository repository = new AppRepository(RuntimeEnvironment.getApplication());
        repository.addToHome("com.example.a");
        repository.addToHome("com.example.b");
        repository.setHidden("com.example.b", true);
        MainActivity activity = startLauncher();
        click(activity, "home-settings");
        click(activity, "settings-manage");

        // Home apps come first in the order they were added, hidden b included, then the rest; d
        // before c agrees with label order (Delta, Gamma) rather than package order.
        assertEquals(Arrays.asList("com.example.a", "com.example.b", "com.example.d", "com.example.c"), rows(activity));
        click(activity, "manage-filter-" + ManageAppFilter.HOME);
        // b is on Home but hidden, so the Home filter lists only a.
        assertEquals(Arrays.asList("com.example.a"), rows(activity));
        click(activity, "manage-filter-" + ManageAppFilter.HIDDEN);
        assertEquals(Arrays.asList("com.example.b"), rows(activity));
        assertTrue(visibleTexts(activity.root).contains(activity.getString(R.string.app_state_hidden)));
        click(activity, "manage-filter-" + ManageAppFilter.NOT_ADDED);
        assertEquals(Arrays.asList("com.example.d", "com.example.c"), rows(activity));
        click(activity, "manage-filter-" + ManageAppFilter.ALL);

        // Hiding a keeps focus on its row's open button and removes it from the home apps.
        click(activity, "manage-visibility-com.example.a");
        assertEquals(activity.getString(R.string.app_now_hidden), ShadowToast.getTextOfLatestToast());
        assertEquals("manage-open-com.example.a", TestDevice.focused(activity).getTag());
        assertFalse(activity.homePageController.homeApps().contains(activity.homePageController.findAppByPackage(
                "com.example.a")));
        // Showing a again reports the Home state, since a was added to Home before it was hidden.
        click(activity, "manage-visibility-com.example.a");
        assertEquals(activity.getString(R.string.app_now_shown), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.app_state_home), activity.settingsManageController.manageState(
                activity.homePageController.findAppByPackage("com.example.a")));

        // Showing an app that is not on Home must not say that it is on Home.
        click(activity, "manage-visibility-com.example.d");
        click(activity, "manage-visibility-com.example.d");
        // Checked as literal English text rather than through a string resource.
        assertEquals("App no longer hidden", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.app_state_not_added), activity.settingsManageController.manageState(
                activity.homePageController.findAppByPackage("com.example.d")));

        // Adding c removes its add button and moves focus to its open button.
        click(activity, "manage-add-com.example.c");
        assertEquals(activity.getString(R.string.app_added_to_home), ShadowToast.getTextOfLatestToast());
        assertNull(view(activity, "manage-add-com.example.c"));
        assertEquals("manage-open-com.example.c", TestDevice.focused(activity).getTag());
        // The list is already in the order a reload gives: Home in its saved order, then the rest.
        assertEquals(Arrays.asList("com.example.a", "com.example.b", "com.example.c", "com.example.d"), rows(activity));

        // A cancelled uninstall refreshes to the same apps, so the rows keep the entries of the
        // earlier load; a confirmed one must still put focus on the row now in the app's place.
        uninstallFromManage(activity, "com.example.d", false);
        uninstallFromManage(activity, "com.example.b", true);
        // After the confirmed uninstall c holds b's former position and takes focus; d stays
        // because its uninstall was cancelled.
        assertEquals(Arrays.asList("com.example.a", "com.example.c", "com.example.d"), rows(activity));
        assertEquals("manage-open-com.example.c", TestDevice.focused(activity).getTag());

        // Two Backs go from Manage to Settings to Home, which then shows tiles for both Home
        // packages, c included after it was added.
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertEquals("settings", activity.currentPage);
        pressKey(activity, KeyEvent.KEYCODE_BACK, false);
        assertNotNull(view(activity, "com.example.c"));
        assertNotNull(view(activity, "com.example.a"));
    }
}
