/*
 * Builds two pages inside host.content: a settings list with four entries, and a filterable list
 * of apps with actions for each app. The buttons lead to the host's home, wallpaper and
 * system-settings code. Each page starts with beginPage and ends by passing that method's result
 * to host.finishPageRender. Choosing a filter or toggling an app's visibility calls showManageApps
 * again, which rebuilds the whole page from scratch.
 */
package com.syvero.tv;

import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Settings page and the Manage apps page. Focus on both pages is recorded in the host
 * (settingsFocusIndex, manageFocusPackage, manageFocusIndex, manageFilterHasFocus), so a re-render
 * or a recreated activity puts it back.
 */
final class SettingsManageController extends ContextWrapper {
    final MainActivity host;

    SettingsManageController(MainActivity host) {
        // Wrapping the host makes getString and getResources in this class resolve through the
        // activity.
        super(host);
        this.host = host;
    }

    /**
     * Leaves the gallery and the popup behind and starts an empty page. Returns what
     * beginPageRender returns, for finishPageRender.
     */
    private boolean beginPage(String page) {
        // currentPage is checked before beginPageRender receives the new page name, so the
        // wallpaper controller is told only when the page being left is the gallery.
        if ("wallpapers".equals(host.currentPage)) host.wallpaperController.onLeavingWallpaperPage();
        host.homePageController.dismissActiveAppPopup();
        boolean animateTransition = host.beginPageRender(page);
        host.content.removeAllViews();
        // Padding is set again on every page, so padding left by the previous page does not carry
        // over.
        host.content.setPadding(host.dp(host.pageHorizontalPadding()), host.dp(38),
                host.dp(host.pageHorizontalPadding()), host.dp(30));
        return animateTransition;
    }

    void showSettings() {
        boolean animateTransition = beginPage("settings");
        addPageHeader(R.string.settings_title, R.string.settings_description, R.string.settings_summary,
                host.taggedActionButton(getString(R.string.return_home), "",
                        host.homePageController::showHomeRestoringAppFocus, "settings-home"));
        // Each entry takes entries.size() as its index before it is added, so the four entries get
        // 0 to 3 in display order, the same numbers settingsFocusIndex stores.
        List<View> entries = new ArrayList<>();
        entries.add(settingsEntry(entries.size(), R.string.wallpaper_title,
                getString(R.string.settings_wallpaper_subtitle),
                host.wallpaperController::showWallpaperGallery, "settings-wallpaper"));
        entries.add(settingsEntry(entries.size(), R.string.manage_apps_title,
                getString(R.string.settings_hidden_apps_subtitle, host.homePageController.hiddenCount()),
                this::showManageApps, "settings-manage"));
        entries.add(settingsEntry(entries.size(), R.string.default_launcher_title,
                getString(R.string.default_launcher_subtitle), this::openDefaultLauncherSettings,
                "settings-launcher"));
        entries.add(settingsEntry(entries.size(), R.string.system_settings_title,
                getString(R.string.system_settings_subtitle), this::openSystemSettings, "settings-system"));
        for (View entry : entries) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.touchTargetPx(64));
            // The top margin applies to the first entry too, which spaces it from the header.
            params.topMargin = host.dp(10);
            host.content.addView(entry, params);
        }
        // Clamps the stored index into range. With four entries, a stored -1 focuses entry 0 and a
        // stored 7 focuses entry 3.
        View focusTarget = entries.get(Math.max(0, Math.min(host.settingsFocusIndex, entries.size() - 1)));
        // The focus request is posted, so it runs after this render pass has added the entry to
        // content.
        focusTarget.post(focusTarget::requestFocus);
        host.finishPageRender(animateTransition);
    }

    /** A focusable row with a title, a subtitle and a chevron; focusing it records its index. */
    private View settingsEntry(int index, int titleRes, String subtitle, Runnable action, String focusKey) {
        LinearLayout entry = new LinearLayout(host);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(host.dp(18), host.dp(8), host.dp(18), host.dp(8));
        entry.setFocusable(true);
        entry.setClickable(true);
        entry.setTag(focusKey);
        entry.setBackground(host.roundRect(0x22142122, 0x334f6965, host.dp(16)));
        LinearLayout texts = new LinearLayout(host);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = host.bodyText(getString(titleRes), 17, 0xfff2f7f5, true);
        texts.addView(title);
        TextView status = host.auxiliaryText(subtitle, 12, 0xff9fb1ae, false);
        status.setMaxLines(1);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(0, host.dp(3), 0, 0);
        texts.addView(status);
        entry.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        entry.addView(host.text(getString(R.string.wallpaper_chevron), 26, 0xffa7e6d3, false));
        entry.setOnFocusChangeListener((view, focused) -> {
            // Losing focus never clears the index, so the last focused entry stays recorded after
            // the page is left.
            if (focused) host.settingsFocusIndex = index;
            // A new background is built on every focus change, and its fill and stroke colours
            // both switch with the focus state.
            entry.setBackground(host.roundRect(focused ? 0x3a9ce0c8 : 0x22142122,
                    focused ? 0xd4b9f5e3 : 0x334f6965, host.dp(16)));
            title.setTextColor(focused ? 0xffffffff : 0xfff2f7f5);
        });
        entry.setOnClickListener(view -> action.run());
        return entry;
    }

    void openDefaultLauncherSettings() {
        // startSystemScreen returns false rather than throwing, so a missing screen turns into a
        // long toast.
        if (!startSystemScreen(Settings.ACTION_HOME_SETTINGS)) {
            Toast.makeText(host, getString(R.string.default_launcher_settings_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /** Falls back to the device information screen where the settings screen is missing. */
    void openSystemSettings() {
        if (startSystemScreen(Settings.ACTION_SETTINGS)) return;
        boolean fallback = startSystemScreen(Settings.ACTION_DEVICE_INFO_SETTINGS);
        // A toast is shown on both paths: one says the fallback screen opened, the other says no
        // screen could be opened.
        Toast.makeText(host, getString(fallback ? R.string.system_settings_fallback
                : R.string.system_settings_unavailable), Toast.LENGTH_LONG).show();
    }

    private boolean startSystemScreen(String action) {
        try {
            host.startActivity(new Intent(action));
            return true;
        } catch (RuntimeException missing) {
            // ActivityNotFoundException where nothing handles the screen, SecurityException where
            // it is not exported.
            return false;
        }
    }

    void showManageApps() {
        boolean animateTransition = beginPage("manage");
        addPageHeader(R.string.manage_apps_title, R.string.manage_apps_description, R.string.manage_apps_summary,
                host.taggedActionButton(getString(R.string.return_settings), "", this::showSettings,
                        "manage-settings"));

        LinearLayout filters = new LinearLayout(host);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        // The filter values are the array positions 0 to 3. They are stored in host.manageFilter
        // and passed to ManageAppFilter.includes.
        int[] filterTitles = {R.string.manage_filter_all, R.string.manage_filter_home,
                R.string.manage_filter_hidden, R.string.manage_filter_not_added};
        View activeFilter = null;
        for (int filter = 0; filter < filterTitles.length; filter++) {
            final int value = filter;
            View button = host.taggedActionButton(getString(filterTitles[filter]), "", () -> {
                // Choosing a filter clears the remembered row and marks the filter bar as focused,
                // so the rebuilt page focuses the new active filter rather than a row that may no
                // longer be listed.
                host.manageFilter = value;
                host.manageFilterHasFocus = true;
                host.manageFocusPackage = null;
                host.manageFocusIndex = -1;
                showManageApps();
            }, "manage-filter-" + filter);
            // Moving focus onto any filter button marks the filter bar as focused, so the next
            // render returns focus to the active filter.
            recordFocus(button, () -> host.manageFilterHasFocus = true);
            // The filter in use is fully opaque; the others are dimmed.
            button.setSelected(filter == host.manageFilter);
            button.setAlpha(filter == host.manageFilter ? 1f : 0.6f);
            // If manageFilter is outside 0 to 3, no button matches and activeFilter stays null.
            if (filter == host.manageFilter) activeFilter = button;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, host.touchTargetPx(52));
            // Only the buttons after the first get a left margin, so the gap appears only between
            // buttons.
            if (filter > 0) params.leftMargin = host.dp(9);
            filters.addView(button, params);
        }
        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterParams.topMargin = host.dp(14);
        filterParams.bottomMargin = host.dp(6);
        host.content.addView(filters, filterParams);

        List<AppEntry> shown = filteredManageApps();
        List<View> rows = new ArrayList<>();
        View focusRow = null;
        for (int index = 0; index < shown.size(); index++) {
            AppEntry app = shown.get(index);
            View row = manageRow(app, index);
            rows.add(row);
            // A package match takes priority over the stored index. After a filter change
            // manageFocusPackage is null, and equals on null is false, so no row matches.
            if (app.packageName.equals(host.manageFocusPackage)) focusRow = row;
        }
        if (focusRow == null && !rows.isEmpty() && host.manageFocusIndex >= 0) {
            // Falls back to the stored index when the remembered package is no longer listed. With
            // 5 rows and a stored index of 7, row 4 gets focus.
            focusRow = rows.get(Math.min(host.manageFocusIndex, rows.size() - 1));
        }
        // The filter bar wins when it had focus or when no row qualifies. If activeFilter is null
        // as well, no focus request is posted.
        View focusTarget = host.manageFilterHasFocus || focusRow == null ? activeFilter : focusRow;
        if (focusTarget != null) focusTarget.post(focusTarget::requestFocus);
        host.finishPageRender(animateTransition);
    }

    /**
     * Icon, label and state, then the actions. The row itself is not focusable; a focus request on
     * it goes to its first action.
     */
    private View manageRow(AppEntry app, int index) {
        // The visibility action uses this captured flag. That action rebuilds the page after
        // changing the state, so the new rows read the updated value.
        boolean hidden = host.homePageController.isHidden(app.packageName);
        boolean onHome = host.appRepository.isOnHome(app.packageName);
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(12), 0, host.dp(12), 0);
        row.setBackground(host.roundRect(0x22142122, 0x334f6965, host.dp(15)));
        ImageView icon = new ImageView(host);
        icon.setImageDrawable(app.icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
        LinearLayout texts = new LinearLayout(host);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(host.dp(14), 0, host.dp(12), 0);
        TextView name = host.bodyText(app.label, 16, 0xffeaf1ef, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(name);
        texts.addView(host.auxiliaryText(manageState(app), 12, 0xffaabbb8, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        addManageAction(row, app, index, getString(R.string.manage_action_open),
                getString(R.string.manage_action_open_description, app.label), "open",
                () -> host.homePageController.launchApp(app, null));
        // The Add action is left out for apps already on Home, so a row has either three or four
        // actions.
        if (!onHome) {
            addManageAction(row, app, index, getString(R.string.manage_action_add),
                    getString(R.string.manage_action_add_description, app.label), "add",
                    () -> host.homePageController.addAppToHome(app));
        }
        addManageAction(row, app, index, getString(hidden ? R.string.manage_action_show : R.string.manage_action_hide),
                getString(hidden ? R.string.manage_action_show_description : R.string.manage_action_hide_description,
                        app.label), "visibility", () -> {
                    // setHidden runs before the rebuild, so the new row and manageState show the
                    // new state. The toast uses the flag from before the toggle, so hidden being
                    // true means the app is now shown.
                    host.homePageController.setHidden(app.packageName, !hidden);
                    showManageApps();
                    Toast.makeText(host, getString(hidden ? R.string.app_now_shown : R.string.app_now_hidden),
                            Toast.LENGTH_SHORT).show();
                });
        addManageAction(row, app, index, getString(R.string.app_popup_uninstall),
                getString(R.string.manage_action_uninstall_description, app.label), "uninstall",
                () -> host.homePageController.requestUninstall(app));

        float density = getResources().getDisplayMetrics().density;
        // The row height is computed by ResponsiveActionMetrics from the screen density, the
        // host's layout scale and the compact flag.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ResponsiveActionMetrics.manageRowHeightPx(density, host.layoutScale(), host.isCompactScreen()));
        params.bottomMargin = host.dp(8);
        host.content.addView(row, params);
        return row;
    }

    private void addManageAction(LinearLayout row, AppEntry app, int index, String title, String description,
            String action, Runnable handler) {
        // Stores the package and the row index and clears manageFilterHasFocus, so the next render
        // returns focus to this row rather than to the filter bar.
        Runnable recordRow = () -> {
            host.manageFocusPackage = app.packageName;
            host.manageFocusIndex = index;
            host.manageFilterHasFocus = false;
        };
        // An action run by touch leaves focus where it was, so the row is recorded on click as well.
        View button = host.taggedActionButton(title, "", () -> {
            // Recording runs before the handler because a handler such as the visibility toggle
            // rebuilds the page at once and reads these fields.
            recordRow.run();
            handler.run();
        }, "manage-" + action + "-" + app.packageName);
        button.setContentDescription(description);
        recordFocus(button, recordRow);
        // Action buttons take their height from the same metrics, with the same density, scale and
        // compact flag as the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ResponsiveActionMetrics.actionHeightPx(
                getResources().getDisplayMetrics().density, host.layoutScale(), host.isCompactScreen()));
        params.leftMargin = host.dp(9);
        row.addView(button, params);
    }

    /** Runs onFocus when the view gains focus, keeping the focus styling the button already has. */
    private void recordFocus(View view, Runnable onFocus) {
        // The existing listener is read at this moment, so recordFocus must run after
        // taggedActionButton has set its listener. Any listener set later replaces this wrapper.
        View.OnFocusChangeListener styling = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener((focusedView, focused) -> {
            if (styling != null) styling.onFocusChange(focusedView, focused);
            if (focused) onFocus.run();
        });
    }

    private void addPageHeader(int titleRes, int descriptionRes, int summaryRes, View returnButton) {
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heading = new LinearLayout(host);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.addView(host.text(getString(titleRes), 30, 0xfff2f7f5, true));
        // The description and the summary get the same style, and each is cut off after two lines.
        for (int textRes : new int[] {descriptionRes, summaryRes}) {
            TextView line = host.bodyText(getString(textRes), 15, 0xffb2c3c0, false);
            line.setPadding(0, host.dp(4), 0, 0);
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
            heading.addView(line);
        }
        // A width of zero with weight 1 gives the heading all the space left over, which pushes
        // the return button to the right edge.
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(returnButton);
        host.content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    String manageState(AppEntry app) {
        // Hidden takes precedence, so an app that is both on Home and hidden is shown as hidden.
        if (host.homePageController.isHidden(app.packageName)) return getString(R.string.app_state_hidden);
        return getString(host.appRepository.isOnHome(app.packageName)
                ? R.string.app_state_home : R.string.app_state_not_added);
    }

    /** host.apps in its own order, kept where ManageAppFilter includes it under the current filter. */
    List<AppEntry> filteredManageApps() {
        // The result is a new list, so building rows from it never changes host.apps.
        List<AppEntry> result = new ArrayList<>();
        for (AppEntry app : host.apps) {
            if (ManageAppFilter.includes(host.manageFilter, host.appRepository.isOnHome(app.packageName),
                    host.homePageController.isHidden(app.packageName))) {
                result.add(app);
            }
        }
        return result;
    }
}
