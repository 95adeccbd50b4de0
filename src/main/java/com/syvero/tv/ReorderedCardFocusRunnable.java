/*
 * Packs a controller, a card, a focus flag, a scroll view and a layout into one object so the call
 * to restoreReorderedCardFocus can run later. Every field is set once in the constructor and read
 * only when run is called.
 */
package com.syvero.tv;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Runnable that, when run, hands the captured card, focus flag, scroll view and layout to the
 * controller's restoreReorderedCardFocus.
 */
public final class ReorderedCardFocusRunnable implements Runnable {
    public final HomePageController controller;
    public final View movingCard;
    public final boolean restoreCardFocus;
    public final HorizontalScrollView rail;
    public final LinearLayout cards;

    public ReorderedCardFocusRunnable(HomePageController controller, View movingCard, boolean restoreCardFocus, HorizontalScrollView rail, LinearLayout cards) {
        this.controller = controller;
        this.movingCard = movingCard;
        this.restoreCardFocus = restoreCardFocus;
        this.rail = rail;
        this.cards = cards;
    }

    @Override
    public final void run() {
        // The views are read at run time, not at construction, and nothing here checks whether
        // they are still attached.
        this.controller.restoreReorderedCardFocus(this.movingCard, this.restoreCardFocus, this.rail, this.cards);
    }
}
