package com.syvero.tv;

import android.graphics.drawable.Drawable;

/**
 * One launchable app as AppRepository.queryApps finds it.
 */
final class AppEntry {
    final String packageName;
    final String activityName;
    final String label;
    final Drawable icon;

    AppEntry(String packageName, String activityName, String label, Drawable icon) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.icon = icon;
    }
}
