package com.syvero.tv;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * One launchable app as AppRepository.queryApps finds it. Entries of one package from different
 * loads are equal, as AppRepository keeps one entry per package.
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

    @Override
    public boolean equals(Object other) {
        return other instanceof AppEntry && Objects.equals(packageName, ((AppEntry) other).packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(packageName);
    }
}
