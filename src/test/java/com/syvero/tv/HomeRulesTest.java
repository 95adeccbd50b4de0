/*
 * Robolectric unit tests that call the static helpers behind Home and Manage with chosen inputs
 * and check their exact results, plus one repository test that seeds the "syvero_preferences"
 * store by hand and reopens AppRepository to check what persists.
 */
package com.syvero.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Home and Manage jobs rest on, where a fault would not show in the job tests. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /**
     * Only Up with all four flags false and Down with just the first flag set give a move; in the
     * cases checked, setting any of the other three flags gives NONE.
     */
    @Test
    public void focusNavigationMovesOnlyBetweenDockAndGearWhenNothingIsOpen() {
        int up = KeyEvent.KEYCODE_DPAD_UP;
        int down = KeyEvent.KEYCODE_DPAD_DOWN;
        assertEquals(HomeFocusNavigation.FOCUS_SETTINGS, HomeFocusNavigation.actionForKey(up, false, false, false, false));
        assertEquals(HomeFocusNavigation.NONE, HomeFocusNavigation.actionForKey(up, true, false, false, false));
        assertEquals(HomeFocusNavigation.RETURN_TO_DOCK, HomeFocusNavigation.actionForKey(down, true, false, false, false));
        assertEquals(HomeFocusNavigation.NONE, HomeFocusNavigation.actionForKey(down, false, false, false, false));
        assertEquals(HomeFocusNavigation.NONE, HomeFocusNavigation.actionForKey(up, false, true, false, false));
        assertEquals(HomeFocusNavigation.NONE, HomeFocusNavigation.actionForKey(up, false, false, true, false));
        assertEquals(HomeFocusNavigation.NONE, HomeFocusNavigation.actionForKey(down, true, false, false, true));
    }

    @Test
    public void dockAndActionSizesKeepTheirFloors() {
        // One past the given index, and a negative input is raised to a floor of 1.
        assertEquals(4, HomeDockMetrics.settingsInsertionIndex(3));
        assertEquals(1, HomeDockMetrics.settingsInsertionIndex(-2));
        // At the same density and scale, setting the last flag raises the height from 77 px to 96
        // px.
        assertEquals(77, ResponsiveActionMetrics.actionHeightPx(2f, 0.8f, false));
        assertEquals(96, ResponsiveActionMetrics.actionHeightPx(2f, 0.8f, true));
        // 20 at density 2 would be 40 px, so the 96 px result, 48 at density 2, is a floor.
        assertEquals(96, ResponsiveActionMetrics.touchTargetPx(20f, 2f, 1f));
        assertEquals(212, ResponsiveActionMetrics.popupActionContainerHeightPx(2f, 1f, true));
        // 136 px is 68 at density 2 and scale 1.
        assertEquals(136, ResponsiveActionMetrics.manageRowHeightPx(2f, 1f, false));
        // With largeText at a small scale the action's floor outgrows the scaled 68dp row.
        assertEquals(112, ResponsiveActionMetrics.manageRowHeightPx(2f, 0.5f, true));
    }

    @Test
    public void manageFiltersSortHiddenAndHomeApps() {
        assertTrue(ManageAppFilter.includes(ManageAppFilter.HOME, true, false));
        assertFalse(ManageAppFilter.includes(ManageAppFilter.HOME, true, true));
        assertTrue(ManageAppFilter.includes(ManageAppFilter.HIDDEN, true, true));
        assertFalse(ManageAppFilter.includes(ManageAppFilter.HIDDEN, false, false));
        assertTrue(ManageAppFilter.includes(ManageAppFilter.NOT_ADDED, false, true));
        assertFalse(ManageAppFilter.includes(ManageAppFilter.NOT_ADDED, true, false));
        // An unrecognised filter value, 42 here, includes the app.
        assertTrue(ManageAppFilter.includes(42, true, true));
    }

    @Test
    public void repositoryKeepsHiddenAndHomeOrderAcrossInstancesAndDropsRemovedPackages() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds a leftover app_order key and a Home list holding a blank line and a duplicate a,
        // to check that the constructor copes with both.
        context.getSharedPreferences("syvero_preferences", Context.MODE_PRIVATE).edit()
                .putString("app_order", "old").putString("home_packages", "a\n\nb\na").commit();
        AppRepository repository = new AppRepository(context);
        assertFalse(context.getSharedPreferences("syvero_preferences", Context.MODE_PRIVATE).contains("app_order"));
        repository.addToHome("c");
        repository.addToHome("a");
        repository.setHidden("b", true);
        // Hiding then unhiding x leaves only b hidden, hence the count of 1 after reloading.
        repository.setHidden("x", true);
        repository.setHidden("x", false);
        // Only packages already on Home keep a place; b, left out, drops off Home.
        repository.saveHomeOrder(entries("c", "x", "a"));

        AppRepository reloaded = new AppRepository(context);
        assertTrue(reloaded.isHidden("b"));
        assertEquals(1, reloaded.hiddenCount());
        assertFalse(reloaded.isOnHome("b"));
        assertFalse(reloaded.isOnHome("x"));
        reloaded.addToHome("d");
        // Removing c and b clears b's hidden mark too, so the hidden count falls to 0.
        reloaded.removePackage("c");
        reloaded.removePackage("b");
        assertEquals(0, reloaded.hiddenCount());

        AppRepository last = new AppRepository(context);
        assertFalse(last.isOnHome("c"));
        // Trace: the saved order is c, a; adding d gives c, a, d; removing c gives a, d, stored
        // newline-separated with no blank or duplicate left from the seed.
        assertEquals("a\nd", context.getSharedPreferences("syvero_preferences", Context.MODE_PRIVATE)
                .getString("home_packages", null));
    }

    /**
     * Builds minimal entries in the given order, with the package name passed in both the first
     * and the third position.
     */
    private static List<AppEntry> entries(String... packages) {
        List<AppEntry> apps = new ArrayList<>();
        for (String packageName : Arrays.asList(packages)) apps.add(new AppEntry(packageName, "Main", packageName, null));
        return apps;
    }
}
