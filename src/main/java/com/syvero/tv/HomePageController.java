/*
 * Runs the launcher's home page. It builds the clock header, the dock of app cards, the add-app
 * card and the settings gear, and it handles focus, remote keys and touch on them. App lists load
 * on host.appExecutor and come back through host.handler. While move mode, a home dialog or the
 * app popup is active on home, a changed list is held back and applied on the next render. A long
 * press on a card enters move mode and opens an action popup. Remote left/right keys or a touch
 * drag then reorder cards, save the order through host.appRepository and move only the affected
 * card view. Most shared state is read and written directly on the host activity's fields.
 */
package com.syvero.tv;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the host activity as its Context, so getString, getResources, getPackageManager and
 * startActivity all resolve against that activity.
 */
final class HomePageController extends ContextWrapper {
    /**
     * The activity whose fields hold the page state this controller shares with other controllers:
     * apps, flags, focus memory and the current page.
     */
    final MainActivity host;
    /**
     * A loaded app list held back while isHomeRefreshBlocked() is true; null means nothing is
     * pending. It is also the comparison base for later loads, so a second identical load does not
     * flag a new render.
     */
    private List<AppEntry> pendingAppListRefresh;
    /**
     * The card touch handler that owns the current touch sequence, set on ACTION_DOWN and cleared
     * in clearTouchSequence. The popup dismiss listener checks it before ending move mode.
     */
    private AppCardTouchHandler activeTouchDrag;
    /**
     * The add-apps dialog while it is open. It is cleared by dismissActiveAddAppsDialog or by the
     * dialog's own dismiss listener, whichever runs first.
     */
    private AlertDialog activeAddAppsDialog;
    // The down time of the press that began on a key that leaves the popup.
    private long appPopupLeavingPressDownTime = -1;

    HomePageController(MainActivity host) {
        super(host);
        this.host = host;
    }

    /**
     * Starts a load only when one was requested and none is running. The request flag is cleared
     * before loading, so a request made during the load sets it again and is picked up at the end
     * of the posted result.
     */
    void refreshAppsAsync() {
        if (!host.appListNeedsRefresh) return;
        if (host.appRefreshInProgress) return;
        host.appListNeedsRefresh = false;
        host.appRefreshInProgress = true;
        try {
            // loadApps() runs on the executor thread. Every field change happens inside runnables
            // posted to host.handler, never on the worker thread.
            host.appExecutor.execute(() -> {
                final List<AppEntry> refreshed;
                try {
                    refreshed = loadApps();
                } catch (RuntimeException e) {
                    // On a load failure, both flags go back to 'requested, not running', so the
                    // next call to refreshAppsAsync retries. Nothing is rendered.
                    host.handler.post(() -> {
                        host.appRefreshInProgress = false;
                        host.appListNeedsRefresh = true;
                    });
                    return;
                }
                host.handler.post(() -> {
                    host.appRefreshInProgress = false;
                    // appRefreshInProgress is cleared before this check, so a finishing activity
                    // cannot leave the flag stuck.
                    if (host.isFinishing() || host.isDestroyed()) return;
                    // Resolves focus after an uninstall launched from home. If the package is
                    // still in the fresh list, the uninstall did not happen and focus returns to
                    // it. Otherwise focus goes to the neighbour chosen in requestUninstall.
                    if (!TextUtils.isEmpty(host.pendingHomeUninstallPackage)) {
                        boolean stillInstalled = false;
                        for (AppEntry app : refreshed) {
                            if (host.pendingHomeUninstallPackage.equals(app.packageName)) {
                                stillInstalled = true;
                                break;
                            }
                        }
                        host.lastFocusedPackage = stillInstalled
                                ? host.pendingHomeUninstallPackage : host.pendingHomeUninstallFallbackPackage;
                        host.pendingHomeUninstallPackage = null;
                        host.pendingHomeUninstallFallbackPackage = null;
                    }
                    // Example: home shows list A, and list B loads while blocked, so B becomes
                    // pending. If B loads again, it is compared with B rather than A, so changed
                    // stays false and B is not stored again.
                    List<AppEntry> comparisonBase = pendingAppListRefresh == null ? host.apps : pendingAppListRefresh;
                    // The first successful load always counts as changed, even when it matches the
                    // empty list.
                    final boolean changed = !host.appsLoaded || !sameAppList(comparisonBase, refreshed);
                    host.appsLoaded = true;
                    // While blocked, host.apps is left untouched and the new list waits.
                    // appRefreshRenderPending marks that a render is owed once the blocking state
                    // ends.
                    if (isHomeRefreshBlocked()) {
                        if (changed) {
                            pendingAppListRefresh = new ArrayList<>(refreshed);
                            host.appRefreshRenderPending = true;
                        }
                    } else {
                        // host.apps is updated in place, so other holders of the same list object
                        // see the new contents. A render happens only after the activity is
                        // initialized and the list actually differs.
                        host.apps.clear();
                        host.apps.addAll(refreshed);
                        pendingAppListRefresh = null;
                        if (host.initialized && changed) {
                            host.appRefreshRenderPending = false;
                            host.renderCurrentPage();
                        }
                    }
                    // Catches a refresh requested while this load was running, now that
                    // appRefreshInProgress is false again.
                    if (host.appListNeedsRefresh) refreshAppsAsync();
                });
            });
        } catch (RuntimeException rejected) {
            host.appRefreshInProgress = false;
            host.appListNeedsRefresh = true;
        }
    }

    /**
     * An order-sensitive comparison on package, activity and label only. Icons and other AppEntry
     * fields are ignored. Example: [a, b] and [b, a] differ, and two lists that differ only in an
     * icon count as the same.
     */
    private boolean sameAppList(List<AppEntry> left, List<AppEntry> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            AppEntry leftApp = left.get(index);
            AppEntry rightApp = right.get(index);
            if (!TextUtils.equals(leftApp.packageName, rightApp.packageName)
                    || !TextUtils.equals(leftApp.activityName, rightApp.activityName)
                    || !TextUtils.equals(leftApp.label, rightApp.label)) return false;
        }
        return true;
    }

    /**
     * Blocking applies only on the home page, while a card is in move mode, a home dialog is open,
     * or the app popup is showing.
     */
    private boolean isHomeRefreshBlocked() {
        return "home".equals(host.currentPage) && (!TextUtils.isEmpty(host.moveModePackage)
                || host.homeDialogShowing || (host.activeAppPopup != null && host.activeAppPopup.isShowing()));
    }

    /**
     * Moves a held-back list into host.apps. showHome calls this before building cards, so a
     * rebuilt page always reflects the latest load.
     */
    void applyPendingAppListRefresh() {
        if (pendingAppListRefresh == null) return;
        host.apps.clear();
        host.apps.addAll(pendingAppListRefresh);
        pendingAppListRefresh = null;
    }


    /**
     * Rebuilds the whole home page from scratch: header, optional move hint, app-count row, dock
     * and long-press hint. It then restores focus.
     */
    void showHome() {
        // The popup is closed first because removeAllViews below detaches the card it is anchored
        // to.
        dismissActiveAppPopup();
        applyPendingAppListRefresh();
        host.appRefreshRenderPending = false;
        // beginPageRender and finishPageRender bracket the rebuild. The boolean returned by the
        // first is handed unchanged to the second.
        boolean animateTransition = host.beginPageRender("home");
        // The old hint views are dropped with removeAllViews. Clearing the references stops later
        // updates from touching detached views, and they are set again below only if shown.
        host.moveModeHintView = null;
        host.homeLongPressHintView = null;
        host.content.removeAllViews();
        host.content.setPadding(host.dp(host.pageHorizontalPadding()), host.dp(host.isLowHeightScreen() ? 16 : 38),
                host.dp(host.pageHorizontalPadding()), host.dp(host.isLowHeightScreen() ? 16 : 30));
        host.content.setFocusableInTouchMode(true);

        FrameLayout header = new FrameLayout(host);
        LinearLayout clockBox = new LinearLayout(host);
        clockBox.setGravity(Gravity.CENTER_HORIZONTAL);
        clockBox.setOrientation(LinearLayout.VERTICAL);
        // The clock starts with empty text. updateClockDisplay fills the time and date once both
        // views exist.
        host.clockTimeView = host.text("", host.isLowHeightScreen() ? 48 : (host.isCompactScreen() ? 58 : 68), 0xfff2f7f5, false);
        host.clockTimeView.setGravity(Gravity.CENTER);
        host.clockTimeView.setIncludeFontPadding(false);
        host.clockTimeView.setLetterSpacing(0.008f);
        host.clockTimeView.setFontFeatureSettings("tnum,kern");
        host.clockTimeView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        clockBox.addView(host.clockTimeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, host.dp(host.isLowHeightScreen() ? 60 : 86)));
        host.clockDateView = host.auxiliaryText("", 14, 0xff9fb1ae, false);
        host.clockDateView.setGravity(Gravity.CENTER);
        host.clockDateView.setLetterSpacing(0.045f);
        host.clockDateView.setPadding(0, host.dp(5), 0, 0);
        clockBox.addView(host.clockDateView);
        host.updateClockDisplay();
        FrameLayout.LayoutParams clockLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        header.addView(clockBox, clockLp);
        host.content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(host.isLowHeightScreen() ? 100 : host.isCompactScreen() ? 124 : 136)));

        // The same hint that updateMoveModeVisuals inserts later. Building it here keeps move mode
        // visible across a full rebuild.
        if (!TextUtils.isEmpty(host.moveModePackage)) {
            AppEntry movingApp = findAppByPackage(host.moveModePackage);
            String movingName = movingApp == null ? getString(R.string.generic_app) : movingApp.label;
            TextView hint = host.bodyText(getString(R.string.move_mode_current_item, movingName, getString(
                    host.lastInputWasTouch ? R.string.move_mode_hint_touch : R.string.move_mode_hint_remote)), 13, 0xffeaf7f2, true);
            hint.setGravity(Gravity.CENTER);
            hint.setMaxLines(2);
            hint.setPadding(host.dp(14), host.dp(8), host.dp(14), host.dp(8));
            hint.setBackground(host.roundRect(0xc61a302b, 0xa6b9f5e3, host.dp(14)));
            LinearLayout.LayoutParams moveHintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moveHintParams.topMargin = host.dp(8);
            host.content.addView(hint, moveHintParams);
            host.moveModeHintView = hint;
        }

        // A weight-1 spacer that takes all spare height, pushing the title row, dock and hint to
        // the bottom of the page.
        View spacer = new View(host);
        host.content.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout section = new LinearLayout(host);
        section.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = host.text(getString(R.string.home_apps_title), 19, 0xfff1f6f4, true);
        section.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The count is visibleAppCount(), that is, home apps that are not hidden.
        TextView count = host.auxiliaryText(getString(R.string.home_visible_count, visibleAppCount()), 13, 0xff9fb1ae, false);
        section.addView(count);
        host.content.addView(section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout dock = new LinearLayout(host);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        HomeDockScrollView rail = new HomeDockScrollView(host);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setClipChildren(false);
        rail.setClipToPadding(false);
        rail.setFillViewport(true);
        rail.setPadding(0, host.dp(22), 0, host.dp(22));
        LinearLayout cards = new LinearLayout(host);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        cards.setGravity(Gravity.CENTER_VERTICAL);
        cards.setClipChildren(false);
        List<AppEntry> selectedApps = homeApps();
        // The settings slot's position among the dock's children comes from HomeDockMetrics, based
        // on how many app cards there are.
        int settingsInsertionIndex = HomeDockMetrics.settingsInsertionIndex(selectedApps.size());
        FrameLayout settingsSlot = new FrameLayout(host);
        // These string tags are how other methods find the slot, the gear and the add card with
        // findViewWithTag. App cards are tagged with their package name, so every lookup shares
        // one tag space.
        settingsSlot.setTag("home-settings-slot");
        settingsSlot.setClipChildren(false);
        settingsSlot.setClipToPadding(false);
        LinearLayout settingsGear = new LinearLayout(host);
        settingsGear.setOrientation(LinearLayout.VERTICAL);
        settingsGear.setGravity(Gravity.CENTER);
        settingsGear.setTag("home-settings");
        settingsGear.setContentDescription(getString(R.string.settings_accessibility));
        settingsGear.setFocusable(true);
        settingsGear.setClickable(true);
        settingsGear.setMinimumWidth(host.touchTargetPx(56));
        settingsGear.setMinimumHeight(host.touchTargetPx(56));
        settingsGear.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(10));
        settingsGear.setBackground(host.roundRect(0x22142122, 0x004d6a67, host.dp(20)));
        FrameLayout iconPlate = new FrameLayout(host);
        iconPlate.setBackground(host.roundRect(0x2af1faf7, 0x26ffffff, host.dp(25)));
        ImageView settingsIcon = new ImageView(host);
        settingsIcon.setImageResource(R.drawable.ic_settings);
        settingsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconPlate.addView(settingsIcon, new FrameLayout.LayoutParams(host.dp(58), host.dp(58), Gravity.CENTER));
        int iconPlateSize = host.isCompactScreen() ? 76 : 86;
        settingsGear.addView(iconPlate, new LinearLayout.LayoutParams(host.dp(iconPlateSize), host.dp(iconPlateSize)));
        TextView settingsLabel = host.text(getString(R.string.settings_accessibility), 15, 0xffe6efec, true);
        settingsLabel.setGravity(Gravity.CENTER);
        settingsLabel.setMaxLines(2);
        settingsLabel.setEllipsize(TextUtils.TruncateAt.END);
        settingsLabel.setPadding(host.dp(2), host.dp(10), host.dp(2), 0);
        settingsGear.addView(settingsLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(42)));
        settingsSlot.addView(settingsGear, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams settingsSlotParams = new LinearLayout.LayoutParams(
                host.dp(host.homeCardWidthDp()), host.dp(host.homeCardHeightDp()));
        settingsSlotParams.rightMargin = host.dp(12);

        // App cards first, then the add card. The settings slot is inserted last at
        // settingsInsertionIndex, into a row that already holds the app cards and the add card.
        for (AppEntry app : selectedApps) cards.addView(createAppCard(app, cards, rail));
        View addAppCard = createAddAppCard(cards, rail);
        // The add card gets an id here. The settings gear's left or right focus link may point at
        // it.
        addAppCard.setId(View.generateViewId());
        cards.addView(addAppCard);
        cards.addView(settingsSlot, settingsInsertionIndex, settingsSlotParams);
        // With no app cards, the row is centred, and below it is given MATCH_PARENT width so the
        // centring spans the whole rail.
        if (selectedApps.isEmpty()) cards.setGravity(Gravity.CENTER);
        // Must run after every child is added, because it reads the slot's final neighbours.
        updateSettingsFocusLinks(cards);
        // The gear's listener forwards to onSettingsGearFocusChange with the rail, row, slot, gear
        // and label passed here.
        settingsGear.setOnFocusChangeListener(new SettingsGearFocusListener(
                this, rail, cards, settingsSlot, settingsGear, settingsLabel));
        settingsGear.setOnClickListener(view -> {
            host.lastHomeFocusWasSettingsGear = true;
            host.settingsManageController.showSettings();
        });
        rail.addView(cards, new FrameLayout.LayoutParams(
                selectedApps.isEmpty() ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Paging applies only on narrow portrait screens with more than one child in the row. The
        // single-element arrays hold touch state shared by the touch listener and the scroll
        // listener below.
        if (host.isNarrowPortraitScreen() && cards.getChildCount() > 1) {
            Runnable snapToNearestDockPage = () -> host.snapHomeDockToNearestPage(rail, cards);
            boolean[] dockTouchActive = new boolean[] { false };
            float[] dockTouchStartX = new float[] { 0f };
            boolean[] dockTouchMoved = new boolean[] { false };
            rail.setOnTouchListener(new NarrowDockTouchListener(
                    this, dockTouchActive, dockTouchStartX, dockTouchMoved, rail, snapToNearestDockPage));
            // Each scroll step cancels the pending snap. While a finger is down, no new snap is
            // posted. Once scrolling has been quiet for 180 ms, the rail snaps to the nearest
            // page.
            rail.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
                rail.removeCallbacks(snapToNearestDockPage);
                if (!dockTouchActive[0]) rail.postDelayed(snapToNearestDockPage, 180);
            });
        }
        // The dock is the card height plus 44 dp, which matches the rail's 22 dp top and bottom
        // padding.
        int dockHeight = host.dp(host.homeCardHeightDp() + 44);
        dock.addView(rail, new LinearLayout.LayoutParams(0, dockHeight, 1));
        host.content.addView(dock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dockHeight));
        // The long-press guide appears only when there are app cards, no move is active, and the
        // guide has not been marked seen in preferences.
        if (!selectedApps.isEmpty() && TextUtils.isEmpty(host.moveModePackage)
                && !host.getPrefs().getBoolean(MainActivity.KEY_HOME_LONG_PRESS_GUIDE_DISMISSED, false)) {
            TextView longPressHint = host.auxiliaryText(getString(R.string.home_long_press_hint), 13, 0xff9fb1ae, false);
            longPressHint.setGravity(Gravity.CENTER);
            longPressHint.setMaxLines(1);
            longPressHint.setEllipsize(TextUtils.TruncateAt.END);
            longPressHint.setPadding(0, host.dp(6), 0, 0);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = host.dp(2);
            host.content.addView(longPressHint, hintParams);
            host.homeLongPressHintView = longPressHint;
        }
        host.scheduleNextClockTick();
        View firstFocusable = null;
        View preferred = null;
        // Looks for the card tagged with lastFocusedPackage and, failing that, the first focusable
        // child of the row.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (card.isFocusable()) {
                if (firstFocusable == null) firstFocusable = card;
                if (host.lastFocusedPackage != null && host.lastFocusedPackage.equals(card.getTag())) preferred = card;
            }
        }
        // If the gear held focus last, it wins over any card.
        View focusTarget = host.lastHomeFocusWasSettingsGear ? settingsGear : (preferred != null ? preferred : firstFocusable);
        // Focus is requested in a post, so it happens after the new views are attached and laid
        // out.
        if (focusTarget != null) focusTarget.post(focusTarget::requestFocus);
        else host.content.post(() -> host.content.requestFocus());
        host.finishPageRender(animateTransition);
    }


    /**
     * Focus on the gear records it as the last home focus and snaps the dock to its slot. Styling
     * and the 1.045 scale follow the focus state in both directions.
     */
    void onSettingsGearFocusChange(HomeDockScrollView rail, LinearLayout cards,
            FrameLayout settingsSlot, LinearLayout settingsGear, TextView settingsLabel, View view, boolean focused) {
        if (focused) {
            host.lastHomeFocusWasSettingsGear = true;
            host.snapHomeDockToFocusedItem(rail, cards, settingsSlot);
        }
        settingsGear.setBackground(host.roundRect(focused ? 0x3a9ce0c8 : 0x22142122,
                focused ? 0xd4b9f5e3 : 0x004d6a67, host.dp(20)));
        settingsLabel.setTextColor(focused ? 0xffffffff : 0xffe6efec);
        settingsGear.animate().scaleX(focused ? 1.045f : 1f).scaleY(focused ? 1.045f : 1f).setDuration(110).start();
    }

    /**
     * Tracks one finger on the narrow dock rail. Moving more than 8 dp horizontally marks the
     * touch as a swipe. An UP with no swipe counts as a click on the rail. UP and CANCEL both post
     * a snap 180 ms later.
     */
    boolean onNarrowDockTouch(boolean[] dockTouchActive, float[] dockTouchStartX,
            boolean[] dockTouchMoved, HomeDockScrollView dockRail, Runnable snapToNearestDockPage, View view,
            MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dockTouchActive[0] = true;
            dockTouchStartX[0] = event.getX();
            dockTouchMoved[0] = false;
            dockRail.removeCallbacks(snapToNearestDockPage);
        } else if (action == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - dockTouchStartX[0]) > host.dp(8)) {
            dockTouchMoved[0] = true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (!dockTouchMoved[0]) view.performClick();
            dockTouchActive[0] = false;
            dockRail.removeCallbacks(snapToNearestDockPage);
            dockRail.postDelayed(snapToNearestDockPage, 180);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dockTouchActive[0] = false;
            dockRail.removeCallbacks(snapToNearestDockPage);
            dockRail.postDelayed(snapToNearestDockPage, 180);
        }
        // Returns false, so the scroll view still gets every event and scrolls normally.
        return false;
    }


    /**
     * Forces focus back to an app card instead of the gear before rebuilding home.
     */
    void showHomeRestoringAppFocus() {
        host.lastHomeFocusWasSettingsGear = false;
        showHome();
    }


    /**
     * Closes the dialog and the popup. If a move is in progress, cancelMoveMode restores the order
     * saved at move start, and on home it also rebuilds the page.
     */
    void onConfigurationChanged() {
        host.appRefreshRenderPending = false;
        dismissActiveAddAppsDialog();
        dismissActiveAppPopup();
        if (!TextUtils.isEmpty(host.moveModePackage)) cancelMoveMode();
    }


    /**
     * The field is cleared before dismiss, so the dialog's own dismiss listener finds a different
     * dialog in activeAddAppsDialog and leaves the field alone. appRefreshRenderPending is cleared
     * before that listener calls host.flushPendingAppRefreshRender().
     */
    void dismissActiveAddAppsDialog() {
        AlertDialog dialog = activeAddAppsDialog;
        activeAddAppsDialog = null;
        host.homeDialogShowing = false;
        host.appRefreshRenderPending = false;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Cancels running scale animations in the dock and sets the end scale directly: 1.045 for a
     * child whose subtree has focus, 1 for the rest. A page with no dock leaves this as a no-op.
     */
    void resetHomeDockScale() {
        LinearLayout cards = homeDockCards();
        if (cards == null) return;
        for (int i = 0; i < cards.getChildCount(); i++) {
            View child = cards.getChildAt(i);
            child.animate().cancel();
            float scale = child.hasFocus() ? 1.045f : 1f;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    /**
     * Sets the gear's left/right focus targets to the slot's neighbours in the row. At either end,
     * the gear points to itself, so DPAD focus stops there. Example: with the slot at index 0,
     * left goes to the gear itself and right goes to child 1.
     */
    void updateSettingsFocusLinks(LinearLayout cards) {
        View settingsSlot = cards.findViewWithTag("home-settings-slot");
        if (settingsSlot == null) return;
        View settingsGear = settingsSlot.findViewWithTag("home-settings");
        if (settingsGear == null) return;
        int index = cards.indexOfChild(settingsSlot);
        View left = index > 0 ? cards.getChildAt(index - 1) : settingsGear;
        View right = index >= 0 && index + 1 < cards.getChildCount()
                ? cards.getChildAt(index + 1) : settingsGear;
        settingsGear.setNextFocusLeftId(ensureHomeFocusId(left));
        settingsGear.setNextFocusRightId(ensureHomeFocusId(right));
    }

    /**
     * Focus links need real ids, so a view without one gets a generated id the first time it is
     * linked.
     */
    private int ensureHomeFocusId(View view) {
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
        return view.getId();
    }

    /** Horizontal dock rail that overrides performClick so its touch listener can call it. */
    static final class HomeDockScrollView extends HorizontalScrollView {
        HomeDockScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Builds one app card tagged with its package name. Child 0 is the icon plate and child 1 is
     * the label. refreshHomeCardAppearances, updateMoveModeVisuals and clearMoveModeState find the
     * label by that index.
     */
    LinearLayout createAppCard(AppEntry app, LinearLayout cards,
                                       HorizontalScrollView rail) {
        // performClick is overridden on the card, which AppCardTouchHandler calls when a touch
        // turns out to be a plain tap.
        LinearLayout card = new LinearLayout(host) {
            @Override
            public boolean performClick() {
                return super.performClick();
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        card.setTag(app.packageName);
        card.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(10));
        // The card being moved is drawn with the focused colours from the start, so it stands out
        // without focus.
        boolean moving = app.packageName.equals(host.moveModePackage);
        card.setBackground(host.roundRect(moving ? 0x3a9ce0c8 : 0x22142122,
                moving ? 0xd4b9f5e3 : 0x004d6a67, host.dp(20)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                host.dp(host.homeCardWidthDp()), host.dp(host.homeCardHeightDp()));
        lp.rightMargin = host.dp(12); card.setLayoutParams(lp);
        FrameLayout iconPlate = new FrameLayout(host);
        iconPlate.setBackground(host.roundRect(0x2af1faf7, 0x26ffffff, host.dp(25)));
        ImageView icon = new ImageView(host); icon.setImageDrawable(app.icon); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(host.dp(58), host.dp(58), Gravity.CENTER);
        iconPlate.addView(icon, iconLp);
        card.addView(iconPlate, new LinearLayout.LayoutParams(host.dp(host.isCompactScreen() ? 76 : 86), host.dp(host.isCompactScreen() ? 76 : 86)));
        TextView label = host.text(app.label, 15, 0xffe6efec, true);
        label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(host.dp(2), host.dp(10), host.dp(2), 0);
        card.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(42)));
        // Gaining focus records the package for later focus restore and snaps the dock to this
        // card. Losing focus only restyles it.
        card.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                host.lastFocusedPackage = app.packageName;
                host.lastHomeFocusWasSettingsGear = false;
                host.snapHomeDockToFocusedItem(rail, cards, card);
            }
            updateHomeCardAppearance(card, label, focused);
        });
        // A click on the moving card finishes the move. A click on another card during a move ends
        // move mode and keeps the current order. Otherwise the card grows to 1.075 for 95 ms and
        // then launches the app.
        card.setOnClickListener(v -> {
            host.lastHomeFocusWasSettingsGear = false;
            card.requestFocus();
            if (app.packageName.equals(host.moveModePackage)) { toggleMoveMode(app); return; }
            if (!TextUtils.isEmpty(host.moveModePackage)) { dismissActiveAppPopup(); clearMoveModeState(); card.post(card::requestFocus); return; }
            card.animate().scaleX(1.075f).scaleY(1.075f).setDuration(95).withEndAction(() -> launchApp(app, card)).start();
        });
        AppCardTouchHandler touchHandler = new AppCardTouchHandler(app, card, cards);
        card.setOnTouchListener(touchHandler);
        return card;
    }

    /**
     * The colours follow focus or move mode, while scale and label colour follow focus alone. So
     * the moving card keeps its highlight at scale 1 when unfocused.
     */
    void updateHomeCardAppearance(View card, TextView label, boolean focused) {
        boolean isMoving = TextUtils.equals((String) card.getTag(), host.moveModePackage);
        card.setBackground(host.roundRect(
                focused || isMoving ? 0x3a9ce0c8 : 0x22142122,
                focused || isMoving ? 0xd4b9f5e3 : 0x004d6a67,
                host.dp(20)));
        card.animate().scaleX(focused ? 1.045f : 1f).scaleY(focused ? 1.045f : 1f).setDuration(110).start();
        label.setTextColor(focused ? 0xffffffff : 0xffe6efec);
    }

    /**
     * Restyles every child that is a LinearLayout with a String tag and a TextView as its second
     * child. The settings slot is a FrameLayout and is skipped.
     */
    void refreshHomeCardAppearances(LinearLayout cards) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            View child = cards.getChildAt(i);
            if (!(child instanceof LinearLayout) || !(child.getTag() instanceof String)) continue;
            LinearLayout appCard = (LinearLayout) child;
            if (appCard.getChildCount() < 2 || !(appCard.getChildAt(1) instanceof TextView)) continue;
            TextView label = (TextView) appCard.getChildAt(1);
            updateHomeCardAppearance(appCard, label, appCard.hasFocus());
        }
    }

    /**
     * Builds the add card tagged "home-add". reorderHomeCardInDock uses it as the right boundary
     * for app cards, and a drag never counts it.
     */
    View createAddAppCard(LinearLayout cards, HorizontalScrollView rail) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(getString(R.string.add_app_accessibility));
        card.setTag("home-add");
        card.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(10));
        card.setBackground(host.roundRect(0x1effffff, 0x554f6965, host.dp(20)));
        // On narrow portrait screens, the add card is 12 dp wider and has no left margin.
        // Elsewhere it gets a 2 dp left margin, unless the row has no app cards.
        int addCardWidth = host.homeCardWidthDp() + (host.isNarrowPortraitScreen() ? 12 : 0);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                host.dp(addCardWidth), host.dp(host.homeCardHeightDp()));
        if (!host.isNarrowPortraitScreen()) cardParams.leftMargin = homeApps().isEmpty() ? 0 : host.dp(2);
        card.setLayoutParams(cardParams);
        TextView plus = host.text(getString(R.string.add_app_symbol), 48, 0xffa7e6d3, false);
        plus.setGravity(Gravity.CENTER); card.addView(plus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(82)));
        TextView label = host.text(getString(R.string.add_app), 15, 0xffe6efec, true);
        label.setGravity(Gravity.CENTER); card.addView(label);
        TextView hint = host.auxiliaryText(getString(R.string.add_app_subtitle), 11, 0xff9fb1ae, false);
        hint.setGravity(Gravity.CENTER); hint.setMaxLines(2); hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setPadding(0, host.dp(7), 0, 0); card.addView(hint);
        card.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                host.lastHomeFocusWasSettingsGear = false;
                host.snapHomeDockToFocusedItem(rail, cards, card);
            }
            card.setBackground(host.roundRect(
                    focused ? 0x3a9ce0c8 : 0x1effffff, focused ? 0xd4b9f5e3 : 0x554f6965,
                    host.dp(20)));
            card.animate().scaleX(focused ? 1.045f : 1f).scaleY(focused ? 1.045f : 1f).setDuration(110).start();
        });
        card.setOnClickListener(v -> {
            host.lastHomeFocusWasSettingsGear = false;
            chooseAppToAdd();
        });
        return card;
    }


    /**
     * Before the first load completes there is nothing to offer. This asks for a refresh, shows a
     * loading toast and returns.
     */
    void chooseAppToAdd() {
        if (!host.appsLoaded) {
            refreshAppsAsync();
            Toast.makeText(host, R.string.apps_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        List<AppEntry> available = new ArrayList<>();
        // Offers only apps not yet on home. Hidden apps that are on home are not listed here.
        for (AppEntry app : host.apps) if (!host.appRepository.isOnHome(app.packageName)) available.add(app);
        if (available.isEmpty()) {
            Toast.makeText(host, getString(R.string.no_apps_to_add), Toast.LENGTH_SHORT).show();
            return;
        }
        // checked, checkViews and rows run in parallel with available, sharing one index.
        final boolean[] checked = new boolean[available.size()];
        final List<CheckBox> checkViews = new ArrayList<>();
        final List<View> rows = new ArrayList<>();
        LinearLayout dialogContent = new LinearLayout(host);
        dialogContent.setOrientation(LinearLayout.VERTICAL);
        dialogContent.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        final TextView selectAllButton = host.bodyText(getString(R.string.select_all_apps), 14, 0xffe5efec, true);
        selectAllButton.setGravity(Gravity.CENTER);
        selectAllButton.setFocusable(true); selectAllButton.setClickable(true);
        selectAllButton.setPadding(host.dp(14), host.dp(8), host.dp(14), host.dp(8));
        selectAllButton.setBackground(host.roundRect(0x1effffff, 0x334f6965, host.dp(12)));
        dialogContent.addView(selectAllButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(host); scroll.setFillViewport(false);
        LinearLayout list = new LinearLayout(host); list.setOrientation(LinearLayout.VERTICAL);
        // updateSelection is held in an array because the row click lambdas are created before the
        // runnable is assigned. They skip it while it is still null.
        final Runnable[] updateSelection = new Runnable[1];
        for (int index = 0; index < available.size(); index++) {
            final AppEntry app = available.get(index);
            final int appIndex = index;
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
            row.setFocusable(true); row.setClickable(true); row.setBackground(host.roundRect(0x22142122, 0x004d6a67, host.dp(15)));
            row.setContentDescription(app.label);
            ImageView icon = new ImageView(host); icon.setImageDrawable(app.icon); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
            TextView name = host.text(app.label, 16, 0xffeaf1ef, true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(host.dp(14), 0, host.dp(12), 0); row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView state = host.auxiliaryText(host.settingsManageController.manageState(app), 13,
                    0xffaabbb8, false);
            state.setMaxLines(1); state.setEllipsize(TextUtils.TruncateAt.END); row.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The checkbox is only a display. The whole row takes focus and clicks, and
            // updateSelection keeps the box in step with checked.
            CheckBox checkBox = new CheckBox(host); checkBox.setButtonTintList(ColorStateList.valueOf(0xffa7e6d3)); checkBox.setFocusable(false); checkBox.setClickable(false);
            row.addView(checkBox, new LinearLayout.LayoutParams(host.touchTargetPx(48), host.touchTargetPx(48))); checkViews.add(checkBox); rows.add(row);
            row.setOnFocusChangeListener((view, focused) -> row.setBackground(host.roundRect(focused ? 0x3a9ce0c8 : 0x22142122, focused ? 0xd4b9f5e3 : 0x004d6a67, host.dp(15))));
            row.setOnClickListener(view -> { checked[appIndex] = !checked[appIndex]; checkBox.setChecked(checked[appIndex]); if (updateSelection[0] != null) updateSelection[0].run(); });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.bottomMargin = host.dp(6); list.addView(row, rowParams);
        }
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list height is the smaller of the preferred height and 46% of the screen height, but
        // never below host.dp(96). Example: at density 2 on a 540 dp tall screen,
        // availableListHeight is round(540 × 2 × 0.46) = 497 px.
        int preferredListHeight = host.dp(host.isCompactScreen() ? 300 : 400);
        int availableListHeight = Math.round(host.screenHeightDp()
                * getResources().getDisplayMetrics().density * 0.46f);
        int listHeight = Math.max(host.dp(96), Math.min(preferredListHeight, availableListHeight));
        dialogContent.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
        final AlertDialog[] dialogRef = new AlertDialog[1];
        // Re-syncs every checkbox and the select-all label. The dialog title and positive button
        // change only once the dialog is showing, because its buttons exist only after show.
        updateSelection[0] = () -> {
            int selectedCount = 0; for (int index = 0; index < checked.length; index++) { if (checked[index]) selectedCount++; checkViews.get(index).setChecked(checked[index]); }
            selectAllButton.setText(getString(selectedCount == checked.length ? R.string.deselect_all_apps : R.string.select_all_apps));
            AlertDialog dialog = dialogRef[0];
            if (dialog != null && dialog.isShowing()) { dialog.setTitle(selectedCount == 0 ? getString(R.string.choose_apps_title) : getString(R.string.choose_apps_selected, selectedCount)); Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE); positive.setText(getString(R.string.add_selected_apps, selectedCount)); positive.setEnabled(selectedCount > 0); }
        };
        // If any row is unchecked, everything becomes checked. Otherwise everything becomes
        // unchecked. Example: [true, false, true] becomes all true, and pressing again makes it
        // all false.
        selectAllButton.setOnClickListener(view -> { boolean selectAll = false; for (boolean item : checked) if (!item) { selectAll = true; break; } for (int index = 0; index < checked.length; index++) checked[index] = selectAll; updateSelection[0].run(); });
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle(R.string.choose_apps_title).setView(dialogContent).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(getString(R.string.add_selected_apps, 0), (dialogInterface, which) -> {
                    int addedCount = 0;
                    for (int index = 0; index < available.size(); index++) if (checked[index]) { AppEntry app = available.get(index); addToHomeInSavedOrder(app); if (isHidden(app.packageName)) setHidden(app.packageName, false); host.lastFocusedPackage = app.packageName; addedCount++; }
                    if (addedCount > 0) { host.lastHomeFocusWasSettingsGear = false; showHome(); Toast.makeText(host, getString(R.string.apps_added_count, addedCount), Toast.LENGTH_SHORT).show(); }
                }).create();
        // Stored before show, so onConfigurationChanged can close it through
        // dismissActiveAddAppsDialog.
        activeAddAppsDialog = dialog;
        dialogRef[0] = dialog;
        // Running updateSelection on show sets the count-zero title and disables the positive
        // button. Focus lands on the first row, or on select-all when there are no rows.
        dialog.setOnShowListener(ignored -> { updateSelection[0].run(); if (!rows.isEmpty()) rows.get(0).requestFocus(); else selectAllButton.requestFocus(); });
        // Clears the field only if it still points at this dialog. It then releases the refresh
        // block and lets any held-back render run.
        dialog.setOnDismissListener(ignored -> {
            if (activeAddAppsDialog == dialog) activeAddAppsDialog = null;
            host.homeDialogShowing = false;
            host.flushPendingAppRefreshRender();
        });
        // Set before show, so a refresh that finishes while the dialog is open is held back rather
        // than rebuilding the page underneath it.
        host.homeDialogShowing = true;
        dialog.show();
    }


    void showAppActions(final AppEntry app, final View source) {
        showAppActions(app, source, null, false);
    }


    void showAppActions(final AppEntry app, final View source,
                                final String preferredAction) {
        showAppActions(app, source, preferredAction, false);
    }


    /**
     * Opens the two-action popup above source. With keepTouchStream, the popup is created
     * non-focusable so the ongoing finger gesture stays with the card, and no action is focused
     * until promoteActiveAppPopupToKeyboard runs.
     */
    void showAppActions(final AppEntry app, final View source,
                                final String preferredAction, boolean keepTouchStream) {
        if (app == null || source == null) return;
        dismissActiveAppPopup();
        LinearLayout actions = new LinearLayout(host) {
            // The popup window takes Back itself and only closes, so Back is handed to the focused
            // action's handler here, before the window sees it.
            @Override
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                View focused = findFocus();
                return (event.getKeyCode() == KeyEvent.KEYCODE_BACK && focused != null
                        && handleAppPopupKey(focused, KeyEvent.KEYCODE_BACK, event))
                        || super.dispatchKeyEventPreIme(event);
            }
        };
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(host.dp(5), host.dp(5), host.dp(5), host.dp(5));
        actions.setBackground(host.roundRect(0xf21a2625, 0xa6b9f5e3, host.dp(15)));

        // Uninstall ends move mode without restoring the saved order, closes the popup, then
        // starts the uninstall flow.
        TextView uninstall = appPopupAction(getString(R.string.app_popup_uninstall),
                getString(R.string.app_popup_uninstall_description, app.label), () -> {
                    clearMoveModeState();
                    dismissActiveAppPopup(); requestUninstall(app);
                });
        uninstall.setTag("uninstall");
        // On home, the neighbour to focus is chosen while the app is still visible. Once it is
        // hidden, the app is no longer in homeApps().
        TextView hide = appPopupAction(getString(R.string.app_popup_hide),
                getString(R.string.app_popup_hide_description, app.label), () -> {
                    if ("home".equals(host.currentPage)) {
                        host.lastFocusedPackage = adjacentHomeFocusPackage(app.packageName);
                    }
                    dismissActiveAppPopup(); clearMoveModeState(); setHidden(app.packageName, true);
                    if ("home".equals(host.currentPage)) showHome(); else host.settingsManageController.showManageApps();
                });
        hide.setTag("hide");
        // Both actions route keys through handleAppPopupKey, which handles move-mode keys and
        // closes the popup from its top or bottom edge.
        uninstall.setOnKeyListener(this::handleAppPopupKey);
        hide.setOnKeyListener(this::handleAppPopupKey);
        // Action and container heights come from ResponsiveActionMetrics, using screen density,
        // layout scale and the compact flag.
        int actionHeightPx = ResponsiveActionMetrics.actionHeightPx(
                getResources().getDisplayMetrics().density, host.layoutScale(),
                host.isCompactScreen());
        actions.addView(uninstall, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionHeightPx));
        actions.addView(hide, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionHeightPx));

        // The width is the root width minus 24 dp, clamped between 172 dp and 210 dp.
        int popupWidth = Math.min(host.dp(210), Math.max(host.dp(172), host.root.getWidth() - host.dp(24)));
        int popupHeight = ResponsiveActionMetrics.popupActionContainerHeightPx(
                getResources().getDisplayMetrics().density, host.layoutScale(),
                host.isCompactScreen());
        PopupWindow popup = new PopupWindow(actions, popupWidth, popupHeight,
                !keepTouchStream);
        popup.setBackgroundDrawable(host.roundRect(0xf21a2625, 0xa6b9f5e3, host.dp(15)));
        // A touch outside the popup closes it.
        popup.setOutsideTouchable(true);
        popup.setElevation(host.dp(10));
        // dismissActiveAppPopup clears host.activeAppPopup before dismissing, so the move-mode
        // cleanup below runs only when the popup closes by itself, for example from an outside
        // touch.
        popup.setOnDismissListener(() -> {
            if (host.activeAppPopup == popup) {
                host.activeAppPopup = null;
                // A touch long-press that ends without a drag leaves no move mode behind.
                if (host.lastInputWasTouch && !TextUtils.isEmpty(host.moveModePackage)) {
                    // Posted so a touch drag that begins in the same gesture can claim
                    // activeTouchDrag first. A running drag keeps move mode.
                    host.handler.post(() -> {
                        if (activeTouchDrag == null
                                && !TextUtils.isEmpty(host.moveModePackage)) {
                            clearMoveModeState();
                        }
                    });
                }
            }
            // Return focus to the card or row that opened the popup.
            if (source.isAttachedToWindow()) source.post(source::requestFocus);
            host.flushPendingAppRefreshRender();
        });
        // Recorded before showing, so the dismiss listener can tell whether this is still the
        // active popup.
        host.activeAppPopup = popup;
        showAppPopupAtSource(popup, source, popupWidth, popupHeight);
        // Only "hide" is recognised. Any other preferredAction, including null, focuses uninstall.
        View focusTarget = "hide".equals(preferredAction) ? hide : uninstall;
        if (!keepTouchStream) {
            focusTarget.post(focusTarget::requestFocus);
        }
    }


    void showAppPopupAtSource(PopupWindow popup, View source,
                                      int popupWidth, int popupHeight) {
        int[] position = appPopupPosition(source, popupWidth, popupHeight);
        popup.showAtLocation(host.root, Gravity.TOP | Gravity.START, position[0], position[1]);
    }


    /**
     * Keeps the popup over its card while the card moves during a drag or after a reorder. It does
     * nothing if the popup is gone or not yet measured.
     */
    void updateActiveAppPopupPosition(View source) {
        PopupWindow popup = host.activeAppPopup;
        if (popup == null || !popup.isShowing() || source == null
                || host.root == null) return;
        int popupWidth = popup.getWidth();
        int popupHeight = popup.getHeight();
        if (popupWidth <= 0 || popupHeight <= 0) return;
        int[] position = appPopupPosition(source, popupWidth, popupHeight);
        popup.update(position[0], position[1], popupWidth, popupHeight);
    }


    /**
     * Centres the popup horizontally over source and places it 8 dp above it, in root-relative
     * coordinates, then clamps it 8 dp inside the root. Example: source at x 300 with width 200,
     * popup width 400 and root at 0 gives x = 300 + 100 − 200 = 200.
     */
    int[] appPopupPosition(View source, int popupWidth, int popupHeight) {
        int[] sourceLocation = new int[2];
        int[] rootLocation = new int[2];
        source.getLocationOnScreen(sourceLocation);
        host.root.getLocationOnScreen(rootLocation);
        int x = sourceLocation[0] + source.getWidth() / 2 - popupWidth / 2
                - rootLocation[0];
        int y = sourceLocation[1] - popupHeight - host.dp(8) - rootLocation[1];
        if (host.root.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Mirror the x offset when the root is laid out right to left.
            x = host.root.getWidth() - popupWidth - x;
        }
        // A card near the top would give a negative y, so the clamp pushes the popup down to
        // host.dp(8), where it may overlap the card.
        return new int[] {
                Math.max(host.dp(8), Math.min(x, host.root.getWidth() - popupWidth - host.dp(8))),
                Math.max(host.dp(8),
                        Math.min(y, host.root.getHeight() - popupHeight - host.dp(8)))
        };
    }


    /**
     * Runs when a long-press touch sequence ends. It makes the popup focusable so remote keys
     * reach it, and moves focus to the uninstall action.
     */
    void promoteActiveAppPopupToKeyboard() {
        PopupWindow popup = host.activeAppPopup;
        if (popup == null || !popup.isShowing()) return;
        popup.setFocusable(true);
        popup.update();
        View uninstall = popup.getContentView().findViewWithTag("uninstall");
        if (uninstall != null) {
            uninstall.post(uninstall::requestFocus);
        }
    }


    /**
     * Every popup key counts as remote input. Outside home move mode, it returns false so ordinary
     * focus movement and the popup's own Back handling apply.
     */
    boolean handleAppPopupKey(View view, int keyCode, KeyEvent event) {
        host.remoteKeyController.resetRemoteLongPressOnFreshDown(event);
        host.remoteKeyController.markRemoteInput();
        if (!"home".equals(host.currentPage) || TextUtils.isEmpty(host.moveModePackage)) return false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Both DOWN and UP are consumed, but only UP cancels the move, so a single press
            // cancels exactly once.
            if (event.getAction() == KeyEvent.ACTION_UP) cancelMoveMode(); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return handleMoveModeHorizontalKey(keyCode, event);
        }
        Object actionTag = view.getTag();
        // A key leaves the popup when focus cannot go further in that direction: up from the top
        // action, down from the bottom one, or Menu from either.
        boolean leavingPopup = (keyCode == KeyEvent.KEYCODE_MENU)
                || (keyCode == KeyEvent.KEYCODE_DPAD_UP && "uninstall".equals(actionTag))
                || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && "hide".equals(actionTag));
        if (leavingPopup) return closeAppPopupOnRelease(event);
        return false;
    }


    /**
     * Closes the popup on the release of a press that began on a leaving key, not on the release
     * of a press that moved focus onto the bottom or top action. Both DOWN and UP are consumed.
     */
    boolean closeAppPopupOnRelease(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) appPopupLeavingPressDownTime = event.getDownTime();
        else if (event.getDownTime() == appPopupLeavingPressDownTime) dismissActiveAppPopup();
        return true;
    }


    /**
     * Acts on every ACTION_DOWN, including auto-repeats, so holding a direction keeps moving the
     * app. UP events are consumed without effect.
     */
    boolean handleMoveModeHorizontalKey(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            AppEntry movingApp = findAppByPackage(host.moveModePackage);
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // A moving package that is no longer among the loaded apps ends move mode and restores
            // the saved order.
            if (movingApp == null) { cancelMoveMode(); return true; }
            if (moveHomeApp(movingApp, direction)) {
                host.moveModeBoundaryNotified = false;
            } else if (!host.moveModeBoundaryNotified) {
                Toast.makeText(host, getString(direction < 0 ? R.string.move_boundary_first : R.string.move_boundary_last),
                        Toast.LENGTH_SHORT).show(); host.moveModeBoundaryNotified = true;
            }
        }
        return true;
    }


    /**
     * Creates a focusable, clickable popup action whose click runs action. Its background follows
     * focus.
     */
    TextView appPopupAction(String text, String accessibilityLabel, Runnable action) {
        TextView button = host.text(text, 15, 0xfff2f7f5, true);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(accessibilityLabel);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(host.roundRect(0x1effffff, 0x334f6965, host.dp(11)));
        button.setOnFocusChangeListener((view, focused) -> button.setBackground(host.roundRect(focused ? 0x3a9ce0c8 : 0x1effffff,
                focused ? 0xd4b9f5e3 : 0x334f6965,
                host.dp(11))));
        button.setOnClickListener(view -> action.run());
        return button;
    }


    /**
     * Clears the field before dismissing. The popup's dismiss listener then sees it is no longer
     * active and skips its move-mode cleanup.
     */
    void dismissActiveAppPopup() {
        PopupWindow popup = host.activeAppPopup;
        host.activeAppPopup = null;
        if (popup != null && popup.isShowing()) popup.dismiss();
    }


    /**
     * Ending a move here keeps the new order, unlike cancelMoveMode. On home, either branch
     * rebuilds the page.
     */
    void toggleMoveMode(AppEntry app) {
        if (app == null) { cancelMoveMode(); return; }
        if (app != null && app.packageName.equals(host.moveModePackage)) {
            clearMoveModeState();
            Toast.makeText(host, getString(R.string.move_mode_completed), Toast.LENGTH_SHORT).show();
        } else {
            enterMoveMode(app);
        }
        if ("home".equals(host.currentPage)) showHome();
    }


    /**
     * The original order is saved only when entering move mode for a different package.
     * Re-entering for the same app keeps the first snapshot, which cancelMoveMode restores. The
     * snapshot includes hidden home apps.
     */
    void enterMoveMode(AppEntry app) {
        if (app == null) return;
        if (!TextUtils.equals(host.moveModePackage, app.packageName)) {
            host.moveModeOriginalOrder.clear();
            for (AppEntry homeApp : addedHomeApps()) host.moveModeOriginalOrder.add(homeApp.packageName);
        }
        host.moveModePackage = app.packageName; host.moveModeBoundaryNotified = false; host.lastFocusedPackage = app.packageName;
        if (host.homeLongPressHintView != null) host.homeLongPressHintView.setVisibility(View.GONE);
        updateMoveModeVisuals();
    }


    /**
     * Persists the dismissal once in preferences and hides the guide on the current page.
     */
    void markHomeLongPressGuideSeen() {
        if (host.getPrefs().getBoolean(MainActivity.KEY_HOME_LONG_PRESS_GUIDE_DISMISSED, false)) return;
        host.getPrefs().edit().putBoolean(MainActivity.KEY_HOME_LONG_PRESS_GUIDE_DISMISSED, true).apply();
        if (host.homeLongPressHintView != null) host.homeLongPressHintView.setVisibility(View.GONE);
    }


    /**
     * Updates move-mode visuals in place without rebuilding the page. It creates or retexts the
     * hint and restyles the moving card.
     */
    void updateMoveModeVisuals() {
        if (!"home".equals(host.currentPage) || host.content == null || TextUtils.isEmpty(host.moveModePackage)) return;
        AppEntry movingApp = findAppByPackage(host.moveModePackage);
        String movingName = movingApp == null ? getString(R.string.generic_app) : movingApp.label;
        String text = getString(R.string.move_mode_current_item, movingName, getString(
                host.lastInputWasTouch ? R.string.move_mode_hint_touch : R.string.move_mode_hint_remote));
        if (host.moveModeHintView == null) {
            TextView hint = host.bodyText(text, 13, 0xffeaf7f2, true); hint.setGravity(Gravity.CENTER);
            hint.setMaxLines(2); hint.setPadding(host.dp(14), host.dp(8), host.dp(14), host.dp(8));
            hint.setBackground(host.roundRect(0xc61a302b, 0xa6b9f5e3, host.dp(14)));
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); hintParams.topMargin = host.dp(8);
            // Insert right after the clock header.
            host.content.addView(hint, Math.min(1, host.content.getChildCount()), hintParams); host.moveModeHintView = hint;
        } else host.moveModeHintView.setText(text);
        // Finds the card by its package tag under the root. A missing card or one without its
        // label at index 1 is skipped.
        View card = host.root == null ? null : host.root.findViewWithTag(host.moveModePackage);
        if (card instanceof LinearLayout && ((LinearLayout) card).getChildCount() > 1 && ((LinearLayout) card).getChildAt(1) instanceof TextView) {
            updateHomeCardAppearance(card, (TextView) ((LinearLayout) card).getChildAt(1), card.hasFocus());
        }
    }


    /**
     * Ends move mode without changing the saved order. It clears the state and snapshot, detaches
     * the hint, and restyles the card that was moving.
     */
    void clearMoveModeState() {
        String oldPackage = host.moveModePackage;
        host.moveModePackage = null; host.moveModeBoundaryNotified = false; host.moveModeOriginalOrder.clear();
        if (host.moveModeHintView != null) {
            ViewParent parent = host.moveModeHintView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(host.moveModeHintView);
            host.moveModeHintView = null;
        }
        View card = TextUtils.isEmpty(oldPackage) || host.root == null ? null : host.root.findViewWithTag(oldPackage);
        if (card instanceof LinearLayout && ((LinearLayout) card).getChildCount() > 1 && ((LinearLayout) card).getChildAt(1) instanceof TextView) {
            updateHomeCardAppearance(card,
                    (TextView) ((LinearLayout) card).getChildAt(1), card.hasFocus());
        }
    }


    /**
     * Rebuilds the order as the snapshot's packages that are still loaded and on home, followed by
     * home apps added since, in their current order. Example: snapshot [A, B, C] and current [C,
     * A, D, B] give [A, B, C, D].
     */
    void cancelMoveMode() {
        if (!TextUtils.isEmpty(host.moveModePackage) && !host.moveModeOriginalOrder.isEmpty()) {
            List<AppEntry> restored = new ArrayList<>();
            for (String packageName : host.moveModeOriginalOrder) {
                AppEntry app = findAppByPackage(packageName);
                if (app != null && host.appRepository.isOnHome(packageName)) restored.add(app);
            }
            for (AppEntry app : addedHomeApps()) {
                boolean present = false; for (AppEntry saved : restored) if (saved.packageName.equals(app.packageName)) { present = true; break; }
                if (!present) restored.add(app);
            }
            host.appRepository.saveHomeOrder(restored); updateHomeOrderInMemory(restored);
        }
        // The state is cleared, the popup closed, home rebuilt and the toast shown whether or not
        // an order was restored.
        clearMoveModeState(); dismissActiveAppPopup();
        if ("home".equals(host.currentPage)) showHome();
        Toast.makeText(host, getString(R.string.move_mode_cancelled), Toast.LENGTH_SHORT).show();
    }


    /**
     * Returns "uninstall" or "hide" for the focused popup action, or null when no popup is showing
     * or nothing in it has focus.
     */
    String focusedAppPopupActionTag() {
        if (host.activeAppPopup == null || !host.activeAppPopup.isShowing()) return null;
        View focused = host.activeAppPopup.getContentView().findFocus();
        Object tag = focused == null ? null : focused.getTag();
        return tag instanceof String ? (String) tag : null;
    }


    /**
     * Posted so it runs after the current work, such as a rebuild. The card is looked up by
     * package tag at that point, and nothing happens if the page changed or the card is gone.
     */
    void reopenAppActions(String packageName, String preferredAction) {
        if (host.content == null) return;
        host.content.post(() -> {
            if (!"home".equals(host.currentPage)) return;
            AppEntry app = findAppByPackage(packageName);
            View source = host.root == null ? null : host.root.findViewWithTag(packageName);
            if (app != null && source != null) showAppActions(app, source, preferredAction);
        });
    }


    /**
     * Saves where focus should land afterwards: the row index in the filtered manage list, or on
     * home the next visible card. That card becomes the focus target in advance. If the uninstall
     * screen cannot start, the focus changes are undone.
     */
    void requestUninstall(AppEntry app) {
        if (app == null || TextUtils.isEmpty(app.packageName)) {
            Toast.makeText(host, getString(R.string.uninstall_unknown_app), Toast.LENGTH_LONG).show(); return;
        }
        if ("manage".equals(host.currentPage)) {
            host.manageFocusPackage = app.packageName;
            host.manageFocusIndex = host.settingsManageController.filteredManageApps().indexOf(app);
        } else if ("home".equals(host.currentPage)) {
            host.pendingHomeUninstallPackage = app.packageName;
            host.pendingHomeUninstallFallbackPackage = adjacentHomeFocusPackage(app.packageName);
            host.lastFocusedPackage = host.pendingHomeUninstallFallbackPackage;
        }
        try {
            Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            uninstall.setData(Uri.fromParts("package", app.packageName, null));
            // Asks the uninstaller to return a result, delivered to the activity under
            // MainActivity.REQUEST_UNINSTALL.
            uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            host.startActivityForResult(uninstall, MainActivity.REQUEST_UNINSTALL);
        } catch (ActivityNotFoundException missing) {
            cancelPendingHomeUninstallFocus(app.packageName);
            Toast.makeText(host, getString(R.string.uninstall_screen_missing), Toast.LENGTH_LONG).show();
        } catch (SecurityException denied) {
            cancelPendingHomeUninstallFocus(app.packageName);
            Toast.makeText(host, getString(R.string.uninstall_permission_denied), Toast.LENGTH_LONG).show();
        } catch (RuntimeException unavailable) {
            cancelPendingHomeUninstallFocus(app.packageName);
            Toast.makeText(host, getString(R.string.uninstall_screen_unavailable), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Acts only if this package is the pending home uninstall. Focus goes back to the app and both
     * pending fields are cleared.
     */
    void cancelPendingHomeUninstallFocus(String packageName) {
        if (!TextUtils.equals(host.pendingHomeUninstallPackage, packageName)) return;
        host.lastFocusedPackage = packageName;
        host.pendingHomeUninstallPackage = null;
        host.pendingHomeUninstallFallbackPackage = null;
    }


    /**
     * Picks the next visible home app, or the previous one when the app is last. It returns null
     * when the app is not visible or is the only one. Example: in [A, B, C], B gives C and C gives
     * B.
     */
    String adjacentHomeFocusPackage(String packageName) {
        List<AppEntry> visible = homeApps();
        int index = -1;
        for (int i = 0; i < visible.size(); i++) if (packageName.equals(visible.get(i).packageName)) { index = i; break; }
        if (index < 0 || visible.size() < 2) return null;
        return index + 1 < visible.size() ? visible.get(index + 1).packageName : visible.get(index - 1).packageName;
    }


    /**
     * From the manage page, it remembers the row to refocus and returns there. Otherwise it
     * rebuilds home focused on the added app.
     */
    void addAppToHome(AppEntry app) {
        boolean returnToManage = "manage".equals(host.currentPage);
        if (returnToManage) {
            host.manageFocusPackage = app.packageName;
            host.manageFocusIndex = host.settingsManageController.filteredManageApps().indexOf(app);
        }
        addToHomeInSavedOrder(app);
        if (isHidden(app.packageName)) setHidden(app.packageName, false);
        host.lastHomeFocusWasSettingsGear = false;
        host.lastFocusedPackage = app.packageName;
        if (returnToManage) host.settingsManageController.showManageApps();
        else showHome();
        Toast.makeText(host, getString(R.string.app_added_to_home), Toast.LENGTH_SHORT).show();
    }


    /**
     * Saves the app at the end of home and puts host.apps in the saved order, as a reload would.
     * An app already on home keeps its position.
     */
    void addToHomeInSavedOrder(AppEntry app) {
        // addToHome must run before updateHomeOrderInMemory. That method appends apps the
        // repository reports as off home, so the new app would otherwise be listed twice.
        List<AppEntry> home = addedHomeApps();
        if (!home.contains(app)) home.add(app);
        host.appRepository.addToHome(app.packageName);
        updateHomeOrderInMemory(home);
    }


    /**
     * Swaps the app with its visible neighbour, then writes the visible order back only into the
     * slots of non-hidden apps, so hidden apps keep their places. Example: home [A, H, B, C] with
     * H hidden; moving B left gives visible [B, A, C] and home [B, H, A, C].
     */
    boolean moveHomeApp(AppEntry app, int direction) {
        List<AppEntry> visibleHome = homeApps();
        int from = visibleHome.indexOf(app);
        int to = from + direction;
        if (from < 0 || to < 0 || to >= visibleHome.size()) {
            return false;
        }
        Collections.swap(visibleHome, from, to);
        List<AppEntry> allHome = addedHomeApps();
        int visibleIndex = 0;
        for (int i = 0; i < allHome.size(); i++) {
            if (!isHidden(allHome.get(i).packageName)) {
                allHome.set(i, visibleHome.get(visibleIndex++));
            }
        }
        host.appRepository.saveHomeOrder(allHome);
        updateHomeOrderInMemory(allHome);
        host.lastFocusedPackage = app.packageName;
        // Move the single card instead of rebuilding the whole home page.
        reorderHomeCardInDock(app.packageName, to);
        return true;
    }


    /**
     * Puts host.apps in the given home order, followed by every app not on home in its existing
     * order. The list object itself is kept.
     */
    void updateHomeOrderInMemory(List<AppEntry> orderedHomeApps) {
        List<AppEntry> reordered = new ArrayList<>(host.apps.size());
        reordered.addAll(orderedHomeApps);
        for (AppEntry app : host.apps) {
            if (!host.appRepository.isOnHome(app.packageName)) {
                reordered.add(app);
            }
        }
        host.apps.clear();
        host.apps.addAll(reordered);
    }


    /**
     * Moves one card within the row instead of rebuilding it. It then clears translation and
     * elevation on every child, which undoes drag offsets, and posts the focus and scroll fix-up.
     */
    void reorderHomeCardInDock(String packageName, int targetIndex) {
        if (host.root == null) return;
        View movingCard = host.root.findViewWithTag(packageName);
        if (!(movingCard instanceof LinearLayout)) return;
        ViewParent parent = movingCard.getParent();
        if (!(parent instanceof LinearLayout)) return;
        LinearLayout cards = (LinearLayout) parent;
        View addAppCard = cards.findViewWithTag("home-add");
        if (addAppCard == null) return;
        View settingsSlot = cards.findViewWithTag("home-settings-slot");
        boolean restoreCardFocus = movingCard.hasFocus();
        movingCard.animate().cancel();
        cards.removeView(movingCard);
        int addIndex = cards.indexOfChild(addAppCard);
        // The index is clamped to land no later than the add card. Example: [A, B, C, add,
        // settings] moving C to 0 removes it to give [A, B, add, settings], addIndex is 2, and C
        // goes to min(0, 2) = 0.
        int insertIndex = Math.max(0, Math.min(targetIndex, addIndex < 0 ? cards.getChildCount() : addIndex));
        cards.addView(movingCard, insertIndex);
        if (settingsSlot != null) updateSettingsFocusLinks(cards);
        for (int index = 0; index < cards.getChildCount(); index++) {
            View child = cards.getChildAt(index);
            child.animate().cancel();
            child.setTranslationX(0f);
            child.setElevation(0f);
        }
        HorizontalScrollView rail = cards.getParent() instanceof HorizontalScrollView
                ? (HorizontalScrollView) cards.getParent() : null;
        cards.post(new ReorderedCardFocusRunnable(this, movingCard, restoreCardFocus, rail, cards));
    }

    /**
     * Skips a card that has been detached, for example by a full rebuild. On narrow screens, it
     * snaps to the card and repositions the popup both right away and again 200 ms later.
     */
    void restoreReorderedCardFocus(View movingCard,
            boolean restoreCardFocus, HorizontalScrollView rail, LinearLayout cards) {
        if (!movingCard.isAttachedToWindow()) return;
        if (restoreCardFocus) movingCard.requestFocus();
        if (rail != null) {
            if (host.isNarrowPortraitScreen()) {
                host.snapHomeDockToFocusedItem(rail, cards, movingCard);
                rail.postDelayed(() -> updateActiveAppPopupPosition(movingCard), 200);
            } else scrollHomeCardIntoView(rail, movingCard);
        }
        updateActiveAppPopupPosition(movingCard);
    }


    /**
     * Scrolls only as far as needed to show the whole card. Example: at scrollX 0 with a rail 1000
     * wide, a card spanning 900 to 1100 scrolls to 100.
     */
    void scrollHomeCardIntoView(HorizontalScrollView rail, View item) {
        int scrollX = rail.getScrollX();
        int visibleRight = scrollX + rail.getWidth();
        if (item.getLeft() < scrollX) {
            rail.scrollTo(item.getLeft(), 0);
        } else if (item.getRight() > visibleRight) {
            rail.scrollTo(item.getRight() - rail.getWidth(), 0);
        }
    }


    /**
     * A linear search of the loaded apps that returns the first package match, or null for an
     * empty or unknown name.
     */
    AppEntry findAppByPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        for (AppEntry app : host.apps) {
            if (packageName.equals(app.packageName)) {
                return app;
            }
        }
        return null;
    }


    /**
     * Returns the focused view only if it is a LinearLayout whose tag names a loaded app, which
     * excludes the gear and the page itself.
     */
    View focusedHomeCard() {
        if (host.content == null) return null;
        View focused = host.content.findFocus();
        return focused instanceof LinearLayout && focused.getTag() instanceof String
                && findAppByPackage((String) focused.getTag()) != null ? focused : null;
    }


    AppEntry focusedHomeApp() {
        View card = focusedHomeCard();
        return card == null ? null : findAppByPackage((String) card.getTag());
    }


    View homeSettingsGear() {
        return host.root == null ? null : host.root.findViewWithTag("home-settings");
    }


    /**
     * Finds the dock row through the settings slot, requiring the row's parent to be a
     * HorizontalScrollView. It returns null when home is not built.
     */
    private LinearLayout homeDockCards() {
        View settingsSlot = host.root == null ? null : host.root.findViewWithTag("home-settings-slot");
        if (settingsSlot == null || !(settingsSlot.getParent() instanceof LinearLayout)) return null;
        LinearLayout cards = (LinearLayout) settingsSlot.getParent();
        return cards.getParent() instanceof HorizontalScrollView ? cards : null;
    }


    /**
     * Prefers the last focused app card, then the first focusable app card, then the add card. It
     * returns null when none is focusable.
     */
    View homeDockFocusTarget() {
        LinearLayout cards = homeDockCards();
        if (cards == null) return null;
        if (!TextUtils.isEmpty(host.lastFocusedPackage)) {
            for (int index = 0; index < cards.getChildCount(); index++) {
                View view = cards.getChildAt(index);
                if (host.lastFocusedPackage.equals(view.getTag()) && view.isFocusable()) return view;
            }
        }
        for (int index = 0; index < cards.getChildCount(); index++) {
            View view = cards.getChildAt(index);
            Object tag = view.getTag();
            if (tag instanceof String && !"home-settings-slot".equals(tag)
                    && !"home-add".equals(tag) && view.isFocusable()) return view;
        }
        View addAppCard = cards.findViewWithTag("home-add");
        return addAppCard != null && addAppCard.isFocusable() ? addAppCard : null;
    }


    /**
     * Removes and reinserts the app rather than swapping it, so it can jump several places at
     * once, as a drag does. Example: visible [A, B, C, D] with A moved to 2 gives [B, C, A, D].
     * Hidden apps keep their slots as in moveHomeApp.
     */
    boolean persistHomeAppAtVisibleIndex(AppEntry app, int targetIndex) {
        List<AppEntry> visibleHome = homeApps();
        int from = visibleHome.indexOf(app);
        if (from < 0 || targetIndex < 0 || targetIndex >= visibleHome.size()) return false;
        AppEntry moving = visibleHome.remove(from);
        visibleHome.add(targetIndex, moving);
        List<AppEntry> allHome = addedHomeApps();
        int visibleIndex = 0;
        for (int index = 0; index < allHome.size(); index++) {
            if (!isHidden(allHome.get(index).packageName)) allHome.set(index, visibleHome.get(visibleIndex++));
        }
        host.appRepository.saveHomeOrder(allHome);
        updateHomeOrderInMemory(allHome);
        host.lastFocusedPackage = app.packageName;
        reorderHomeCardInDock(app.packageName, targetIndex);
        return true;
    }

    /**
     * Prefers the package's launch intent and falls back to an explicit MAIN/LAUNCHER intent for
     * the stored activity. NEW_TASK is added because the call runs through this wrapper's
     * startActivity.
     */
    void launchApp(AppEntry app, View source) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(app.packageName);
            if (intent == null) {
                intent = new Intent(Intent.ACTION_MAIN); intent.setComponent(new ComponentName(app.packageName, app.activityName));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The scale-up animation starts from the card's bounds, but only if the card is
            // attached and has a size. Otherwise the launch is plain.
            if (source != null && source.isAttachedToWindow() && source.getWidth() > 0 && source.getHeight() > 0) {
                Bundle options = ActivityOptions.makeScaleUpAnimation(
                        source, 0, 0, source.getWidth(), source.getHeight()).toBundle();
                startActivity(intent, options);
            } else {
                startActivity(intent);
            }
        } catch (Exception missing) {
            // On any failure, the card's 1.075 press scale is reset to its resting value: 1.045 if
            // focused on home, otherwise 1.
            if (source != null) {
                float scale = "home".equals(host.currentPage) && source.hasFocus() ? 1.045f : 1f;
                source.animate().cancel();
                source.setScaleX(scale);
                source.setScaleY(scale);
            }
            Toast.makeText(host, getString(R.string.app_launch_failed), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Called on the executor thread from refreshAppsAsync.
     */
    List<AppEntry> loadApps() {
        return host.appRepository.loadApps();
    }

    int visibleAppCount() {
        return homeApps().size();
    }

    /**
     * Home apps that are not hidden, in host.apps order, which updateHomeOrderInMemory keeps in
     * saved home order.
     */
    List<AppEntry> homeApps() {
        List<AppEntry> result = new ArrayList<>();
        for (AppEntry app : host.apps) if (host.appRepository.isOnHome(app.packageName) && !isHidden(app.packageName)) result.add(app);
        return result;
    }

    /**
     * Every app on home, hidden or not, in the same order. Reordering writes back into this full
     * list.
     */
    List<AppEntry> addedHomeApps() {
        List<AppEntry> result = new ArrayList<>();
        for (AppEntry app : host.apps) if (host.appRepository.isOnHome(app.packageName)) result.add(app);
        return result;
    }

    boolean isHidden(String packageName) {
        return host.appRepository.isHidden(packageName);
    }

    int hiddenCount() {
        return host.appRepository.hiddenCount();
    }

    void setHidden(String packageName, boolean hidden) {
        host.appRepository.setHidden(packageName, hidden);
    }


    /**
     * Classifies one card's touch as a tap, a scroll, a long press or a horizontal drag. A long
     * press fires from a timeout or from elapsed time seen on MOVE/UP. It enters move mode and
     * opens the popup, and a later horizontal drag reorders cards.
     */
    final class AppCardTouchHandler implements View.OnTouchListener {
        private final AppEntry app;
        private final View card;
        private final LinearLayout cards;
        /**
         * Filled when a drag starts: the app cards in row order, their screen centres and their
         * starting translations, all sharing one index.
         */
        private final List<View> dragCards = new ArrayList<>();
        private final List<Float> originalCenters = new ArrayList<>();
        private final List<Float> originalTranslations = new ArrayList<>();
        private float downRawX;
        private float downRawY;
        private float downLocalX;
        private long downTime;
        private boolean dragging;
        private boolean touchSequenceActive;
        private boolean touchSequenceCancelled;
        private boolean longPressTriggered;
        private Runnable longPressTimeout;
        /**
         * Positions of the dragged card among dragCards: where it started and the slot it would
         * drop into now.
         */
        private int startIndex;
        private int targetIndex;
        private float originalCenterX;
        private float centerOffsetX;
        private float slotSpacing;
        private float originalCardTranslationX;
        private float originalCardElevation;

        AppCardTouchHandler(AppEntry app, View card, LinearLayout cards) {
            this.app = app;
            this.card = card;
            this.cards = cards;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            host.lastInputWasTouch = true;
            switch (event.getActionMasked()) {
                // Returning false lets the card's own onTouchEvent run. The card is clickable, so
                // it claims the gesture and later events still reach this listener. Parent
                // interception is blocked until the gesture is classified.
                case MotionEvent.ACTION_DOWN:
                    activeTouchDrag = this;
                    touchSequenceActive = true;
                    touchSequenceCancelled = false;
                    longPressTriggered = false;
                    dragging = false;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downLocalX = event.getX();
                    downTime = event.getDownTime();
                    longPressTimeout = this::triggerLongPress;
                    host.handler.postDelayed(longPressTimeout, ViewConfiguration.getLongPressTimeout());
                    requestParentIntercept(true);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Only the handler that owns the current sequence reacts. Another card's stale
                    // stream is ignored.
                    if (!touchSequenceActive || activeTouchDrag != this) return false;
                    // A long-press timeout that has not yet run is caught here by elapsed time.
                    if (!longPressTriggered
                            && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        triggerLongPress();
                    }
                    if (dragging) {
                        updateTouchDrag(event.getRawX());
                        return true;
                    }
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    float slop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
                    // After a long press, a horizontal-dominant move past the touch slop starts a
                    // drag. beginTouchDrag refuses when there are fewer than two app cards.
                    if (longPressTriggered && Math.abs(dx) > slop && Math.abs(dx) >= Math.abs(dy)) {
                        if (beginTouchDrag()) {
                            updateTouchDrag(event.getRawX());
                            return true;
                        }
                    } else if (!longPressTriggered && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
                        touchSequenceCancelled = true;
                        cancelLongPressTimeout();
                        requestParentIntercept(false);
                    } else if (longPressTriggered && Math.abs(dy) > slop
                            && Math.abs(dy) > Math.abs(dx)) {
                        // A mainly vertical movement after the long press goes back to the parent.
                        touchSequenceCancelled = true;
                        requestParentIntercept(false);
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    if (!touchSequenceActive || activeTouchDrag != this) return false;
                    if (!longPressTriggered
                            && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        triggerLongPress();
                    }
                    if (dragging) {
                        finishTouchDrag(true);
                        clearTouchSequence();
                        return true;
                    }
                    // A long press released without a drag leaves the popup open and does not
                    // click. The card is kept as the focus target.
                    if (longPressTriggered && !touchSequenceCancelled) {
                        card.setPressed(false);
                        host.lastFocusedPackage = app.packageName;
                        clearTouchSequence();
                        return true;
                    }
                    if (touchSequenceCancelled) {
                        // A scroll gesture ends without launching the app. The UP is consumed so
                        // the card's own click handling does not launch it either.
                        clearTouchSequence();
                        view.setPressed(false);
                        return true;
                    }
                    // A plain tap fires the card's click listener directly, since this listener
                    // consumes the UP.
                    clearTouchSequence();
                    view.setPressed(false);
                    view.performClick();
                    return true;
                // A cancelled drag is rolled back, not committed. The event is consumed only if a
                // drag was under way.
                case MotionEvent.ACTION_CANCEL:
                    boolean wasDragging = dragging;
                    if (wasDragging) finishTouchDrag(false);
                    clearTouchSequence();
                    return wasDragging;
                default:
                    return dragging;
            }
        }

        /**
         * Reachable from the timeout and from MOVE/UP. The guards make it fire at most once per
         * sequence and never after the gesture became a scroll.
         */
        private void triggerLongPress() {
            if (!touchSequenceActive || touchSequenceCancelled || longPressTriggered) return;
            longPressTriggered = true;
            // Keep this touch stream for the popup.
            requestParentIntercept(true);
            host.lastHomeFocusWasSettingsGear = false;
            enterMoveMode(app);
            markHomeLongPressGuideSeen();
            // keepTouchStream keeps the popup non-focusable so the finger can still drag this
            // card.
            showAppActions(app, card, null, true);
        }

        private void cancelLongPressTimeout() {
            if (longPressTimeout != null) host.handler.removeCallbacks(longPressTimeout);
            longPressTimeout = null;
        }

        /**
         * The row's parent is the dock rail, so this stops or allows the rail intercepting the
         * gesture.
         */
        private void requestParentIntercept(boolean disallow) {
            ViewParent parent = cards.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
        }

        /**
         * Collects the app cards by tag, skipping the add card and the settings slot, with their
         * on-screen centres. slotSpacing is the distance between the first two centres. Example:
         * centres 100 and 300 give a spacing of 200.
         */
        private boolean beginTouchDrag() {
            dragCards.clear(); originalCenters.clear(); originalTranslations.clear(); startIndex = -1; int[] location = new int[2];
            for (int index = 0; index < cards.getChildCount(); index++) {
                View child = cards.getChildAt(index);
                Object tag = child.getTag();
                if (!(tag instanceof String) || "home-add".equals(tag) || "home-settings-slot".equals(tag)) continue;
                child.getLocationOnScreen(location);
                dragCards.add(child);
                originalCenters.add(location[0] + child.getWidth() / 2f);
                originalTranslations.add(child.getTranslationX());
                if (child == card) startIndex = dragCards.size() - 1;
            }
            if (startIndex < 0 || dragCards.size() < 2) return false;
            targetIndex = startIndex; originalCenterX = originalCenters.get(startIndex);
            // centerOffsetX keeps the card's centre at the same offset from the finger as at
            // touch-down.
            centerOffsetX = card.getWidth() / 2f - downLocalX; originalCardTranslationX = card.getTranslationX();
            originalCardElevation = card.getElevation(); slotSpacing = Math.abs(originalCenters.get(1) - originalCenters.get(0));
            dragging = true; enterMoveMode(app); host.lastFocusedPackage = app.packageName; card.setPressed(false);
            card.setElevation(host.dp(14)); card.animate().cancel(); card.animate().scaleX(1.08f).scaleY(1.08f).setDuration(100).start();
            requestParentIntercept(true); return true;
        }

        /**
         * Moves the card with the finger. The target slot is the number of other cards whose
         * original centre lies left of the dragged centre. Example: centres [100, 300, 500, 700],
         * starting at 0, with a dragged centre of 550 gives target 2.
         */
        private void updateTouchDrag(float rawX) {
            float draggedCenter = rawX + centerOffsetX; card.setTranslationX(originalCardTranslationX + draggedCenter - originalCenterX);
            updateActiveAppPopupPosition(card); int newTarget = 0;
            for (int index = 0; index < originalCenters.size(); index++) if (index != startIndex && draggedCenter > originalCenters.get(index)) newTarget++;
            newTarget = Math.max(0, Math.min(newTarget, dragCards.size() - 1)); if (newTarget == targetIndex) return; targetIndex = newTarget;
            for (int index = 0; index < dragCards.size(); index++) {
                if (index == startIndex) continue; float shift = 0f;
                // Cards between the start and the target slide one slot towards the start, opening
                // a gap at the target. The rest return to their original translation.
                if (targetIndex > startIndex && index > startIndex && index <= targetIndex) shift = -slotSpacing;
                else if (targetIndex < startIndex && index >= targetIndex && index < startIndex) shift = slotSpacing;
                View sibling = dragCards.get(index); sibling.setTranslationX(originalTranslations.get(index) + shift);
            }
        }

        /**
         * A committed move to a new slot is saved through persistHomeAppAtVisibleIndex, whose
         * reorderHomeCardInDock resets the offsets. Any other outcome restores elevation, scale
         * and every translation.
         */
        private void finishTouchDrag(boolean commit) {
            dragging = false; card.setPressed(false);
            boolean reordered = commit && targetIndex != startIndex && persistHomeAppAtVisibleIndex(app, targetIndex);
            if (reordered) {
                clearMoveModeState(); host.lastFocusedPackage = app.packageName;
                Toast.makeText(host, getString(R.string.app_reordered), Toast.LENGTH_SHORT).show();
                return;
            }
            clearMoveModeState(); card.setElevation(originalCardElevation);
            card.animate().cancel(); card.animate().scaleX(card.hasFocus() ? 1.045f : 1f)
                    .scaleY(card.hasFocus() ? 1.045f : 1f).setDuration(100).start();
            card.setTranslationX(originalCardTranslationX);
            for (int index = 0; index < dragCards.size(); index++) { View sibling = dragCards.get(index); sibling.animate().cancel(); sibling.setTranslationX(originalTranslations.get(index)); }
            updateActiveAppPopupPosition(card);
        }

        /**
         * Ends the sequence: it cancels the timeout, releases the rail and drops ownership. If a
         * long press fired, the popup is now made reachable by remote keys.
         */
        private void clearTouchSequence() {
            boolean promotePopup = longPressTriggered;
            cancelLongPressTimeout();
            if (touchSequenceActive) requestParentIntercept(false);
            touchSequenceActive = false;
            touchSequenceCancelled = false; longPressTriggered = false; if (activeTouchDrag == this) activeTouchDrag = null; if (promotePopup) promoteActiveAppPopupToKeyboard();
        }
    }

}
