package com.syvero.tv;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that forwards each event to the controller's showHome touch handler. The arrays
 * are held by reference, so the handler's writes to them persist between events.
 */
public final class HomePageController$$ExternalSyntheticLambda5 implements View.OnTouchListener {
    public final HomePageController f$0;
    public final boolean[] f$1;
    public final float[] f$2;
    public final boolean[] f$3;
    public final HomePageController.HomeDockScrollView f$4;
    public final Runnable f$5;

    public HomePageController$$ExternalSyntheticLambda5(HomePageController homePageController, boolean[] firstFlags, float[] positions, boolean[] secondFlags, HomePageController.HomeDockScrollView homeDockScrollView, Runnable runnable) {
        this.f$0 = homePageController;
        this.f$1 = firstFlags;
        this.f$2 = positions;
        this.f$3 = secondFlags;
        this.f$4 = homeDockScrollView;
        this.f$5 = runnable;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The returned value decides whether the touch is consumed.
        return this.f$0._lambda$showHome$6$com_syvero_tv_HomePageController(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view, motionEvent);
    }
}
