package com.syvero.tv;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Runnable that, when run, hands the captured view, flag, scroll view and layout to the
 * controller's reorderHomeCardInDock handler.
 */
public final class HomePageController$$ExternalSyntheticLambda26 implements Runnable {
    public final HomePageController f$0;
    public final View f$1;
    public final boolean f$2;
    public final HorizontalScrollView f$3;
    public final LinearLayout f$4;

    public HomePageController$$ExternalSyntheticLambda26(HomePageController homePageController, View view, boolean flag, HorizontalScrollView horizontalScrollView, LinearLayout linearLayout) {
        this.f$0 = homePageController;
        this.f$1 = view;
        this.f$2 = flag;
        this.f$3 = horizontalScrollView;
        this.f$4 = linearLayout;
    }

    @Override
    public final void run() {
        this.f$0._lambda$reorderHomeCardInDock$29$com_syvero_tv_HomePageController(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
