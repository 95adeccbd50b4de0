/*
 * Lets the controller respond when the settings gear gains or loses focus, with the dock views it
 * needs already at hand, while the listener itself holds no logic.
 */
package com.syvero.tv;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Focus listener that passes the controller, scroll view, two linear layouts, frame layout and
 * text view, all fixed at construction, to the controller's onSettingsGearFocusChange.
 */
public final class SettingsGearFocusListener implements View.OnFocusChangeListener {
    public final HomePageController controller;
    public final HomePageController.HomeDockScrollView rail;
    public final LinearLayout cards;
    public final FrameLayout settingsSlot;
    public final LinearLayout settingsGear;
    public final TextView settingsLabel;

    /**
     * No argument is checked, so a null view reaches the controller unchanged on every focus
     * change.
     */
    public SettingsGearFocusListener(HomePageController controller, HomePageController.HomeDockScrollView rail, LinearLayout cards, FrameLayout settingsSlot, LinearLayout settingsGear, TextView settingsLabel) {
        this.controller = controller;
        this.rail = rail;
        this.cards = cards;
        this.settingsSlot = settingsSlot;
        this.settingsGear = settingsGear;
        this.settingsLabel = settingsLabel;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Runs for both gaining and losing focus: hasFocus tells the controller which, and view is
        // the one whose focus changed.
        this.controller.onSettingsGearFocusChange(this.rail, this.cards, this.settingsSlot, this.settingsGear, this.settingsLabel, view, hasFocus);
    }
}
