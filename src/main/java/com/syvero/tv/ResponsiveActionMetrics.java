/*
 * Converts dp sizes into pixels for action buttons, popups and manage rows, scaling by density and
 * a size multiplier, with a 48dp floor on some results.
 */
package com.syvero.tv;

final class ResponsiveActionMetrics {
  private static final float MIN_TOUCH_TARGET_DP = 48f;

  private ResponsiveActionMetrics() {}

  static int scaledDpPx(float dp, float density, float multiplier) {
    return Math.round(dp * density * multiplier);
  }

  static int actionHeightPx(float density, float multiplier, boolean largeText) {
    int normal = scaledDpPx(MIN_TOUCH_TARGET_DP, density, multiplier);
    // Example: density 2, multiplier 0.8 gives normal round(76.8)=77; with large text the floor
    // round(96)=96 wins.
    return largeText ? Math.max(normal, Math.round(MIN_TOUCH_TARGET_DP * density)) : normal;
  }

  static int touchTargetPx(float baseDp, float density, float multiplier) {
    return Math.max(
      scaledDpPx(baseDp, density, multiplier),
      Math.round(MIN_TOUCH_TARGET_DP * density)
    );
  }

  static int popupActionContainerHeightPx(float density, float multiplier, boolean largeText) {
    int actionHeight = actionHeightPx(density, multiplier, largeText);
    int verticalPadding = scaledDpPx(5, density, multiplier);
    // Two action rows plus top and bottom padding: density 2, multiplier 1 gives 96*2+10*2=212.
    return actionHeight * 2 + verticalPadding * 2;
  }

  static int manageRowHeightPx(float density, float multiplier, boolean largeText) {
    int verticalPadding = scaledDpPx(8, density, multiplier);
    int required = actionHeightPx(density, multiplier, largeText) + verticalPadding * 2;
    return Math.max(scaledDpPx(68, density, multiplier), required);
  }
}
