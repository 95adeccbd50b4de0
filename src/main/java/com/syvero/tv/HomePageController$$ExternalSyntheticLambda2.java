package com.syvero.tv;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Focus listener that passes the controller, scroll view, two linear layouts, frame layout and
 * text view, all fixed at construction, to the controller's showHome focus handler.
 */
public final class HomePageController$$ExternalSyntheticLambda2 implements View.OnFocusChangeListener {
    public final HomePageController f$0;
    public final HomePageController.HomeDockScrollView f$1;
    public final LinearLayout f$2;
    public final FrameLayout f$3;
    public final LinearLayout f$4;
    public final TextView f$5;

    public HomePageController$$ExternalSyntheticLambda2(HomePageController homePageController, HomePageController.HomeDockScrollView homeDockScrollView, LinearLayout linearLayout, FrameLayout frameLayout, LinearLayout linearLayout2, TextView textView) {
        this.f$0 = homePageController;
        this.f$1 = homeDockScrollView;
        this.f$2 = linearLayout;
        this.f$3 = frameLayout;
        this.f$4 = linearLayout2;
        this.f$5 = textView;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Captured values come first, then the view and the focus flag.
        this.f$0._lambda$showHome$3$com_syvero_tv_HomePageController(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view, hasFocus);
    }
}
