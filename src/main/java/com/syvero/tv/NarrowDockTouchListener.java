/*
 * Turns each touch on the narrow dock into a call on HomePageController.onNarrowDockTouch, so the
 * dock's drag and snap logic lives in the controller while this listener only holds the state and
 * collaborators that call needs.
 */
package com.syvero.tv;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that forwards each event to the controller's onNarrowDockTouch. The arrays are
 * held by reference, so the handler's writes to them persist between events.
 */
public final class NarrowDockTouchListener implements View.OnTouchListener {
    public final HomePageController controller;
    public final boolean[] dockTouchActive;
    public final float[] dockTouchStartX;
    public final boolean[] dockTouchMoved;
    public final HomePageController.HomeDockScrollView dockRail;
    /**
     * The listener never runs this itself; whether and when to snap is left to the controller.
     */
    public final Runnable snapToNearestDockPage;

    /**
     * Only references are stored, so listeners built with the same arrays share one touch state.
     */
    public NarrowDockTouchListener(HomePageController controller, boolean[] dockTouchActive, float[] dockTouchStartX, boolean[] dockTouchMoved, HomePageController.HomeDockScrollView dockRail, Runnable snapToNearestDockPage) {
        this.controller = controller;
        this.dockTouchActive = dockTouchActive;
        this.dockTouchStartX = dockTouchStartX;
        this.dockTouchMoved = dockTouchMoved;
        this.dockRail = dockRail;
        this.snapToNearestDockPage = snapToNearestDockPage;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true marks the event as consumed, so the view's own touch handling does not
        // run for it.
        return this.controller.onNarrowDockTouch(this.dockTouchActive, this.dockTouchStartX, this.dockTouchMoved, this.dockRail, this.snapToNearestDockPage, view, motionEvent);
    }
}
