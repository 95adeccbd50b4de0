/*
 * Lists the launchable apps installed on the device and keeps two user choices in shared
 * preferences: a set of hidden packages and an ordered list of packages pinned to Home. loadApps
 * gathers launcher activities, sorts them by label, then moves Home packages to the front in their
 * saved order. Both choices are read into in-memory caches on first use, and each change updates
 * the cache before being written back. Every non-private method is synchronized on the instance,
 * which guards those caches.
 */
package com.syvero.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AppRepository {
    private static final String LEGACY_KEY_APP_ORDER = "app_order";
    private static final String KEY_HIDDEN = "hidden_packages";
    private static final String KEY_HOME_APPS = "home_packages";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Null until the first getHiddenPackages call; after that the live set, which is changed in
     * place and then copied into preferences.
     */
    private LinkedHashSet<String> hiddenPackagesCache;
    /**
     * Insertion order is the Home order; saveHomePackages replaces it with a fresh copy on every
     * write.
     */
    private LinkedHashSet<String> homePackagesCache;

    AppRepository(Context context) {
        // Holding the application context keeps the caller's context, such as an Activity, from
        // being retained.
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("syvero_preferences", Context.MODE_PRIVATE);

        // Remove the legacy app order key if it is still stored.
        if (preferences.contains(LEGACY_KEY_APP_ORDER)) {
            preferences.edit().remove(LEGACY_KEY_APP_ORDER).apply();
        }
    }

    synchronized List<AppEntry> loadApps() {
        Map<String, AppEntry> installed = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();

        // Leanback activities are queried first, and queryApps skips packages it already has, so a
        // package with both kinds of launcher entry keeps its leanback activity.
        queryApps(packageManager, Intent.CATEGORY_LEANBACK_LAUNCHER, installed);
        queryApps(packageManager, Intent.CATEGORY_LAUNCHER, installed);

        // HashMap values come in no fixed order, so the list must be sorted before use.
        List<AppEntry> apps = new ArrayList<>(installed.values());
        sortApps(apps);
        // Collections.sort is stable, so non-Home apps keep the alphabetical order from sortApps:
        // labels A, b, c with Home holding only c end up as c, A, b.
        applyHomeOrder(apps);
        return apps;
    }


    synchronized boolean isHidden(String packageName) {
        return getHiddenPackages().contains(packageName);
    }

    synchronized int hiddenCount() {
        return getHiddenPackages().size();
    }

    /**
     * The cache is changed in place and a new HashSet is stored, so preferences never receive the
     * cache object itself. Hiding does not remove a package from Home.
     */
    synchronized void setHidden(String packageName, boolean hidden) {
        Set<String> values = getHiddenPackages();
        if (hidden) {
            values.add(packageName);
        } else {
            values.remove(packageName);
        }
        preferences.edit()
                .putStringSet(KEY_HIDDEN, new HashSet<>(values))
                .apply();
    }

    synchronized boolean isOnHome(String packageName) {
        return getHomePackages().contains(packageName);
    }

    synchronized void addToHome(String packageName) {
        // A package already on Home keeps its current position.
        LinkedHashSet<String> home = getHomePackages();
        // A package not yet on Home is appended as the last entry.
        home.add(packageName);
        saveHomePackages(home);
    }

    /**
     * The new set replaces the old one, so Home packages missing from orderedApps are dropped:
     * Home [a, b, c] with orderedApps [c, x, a] becomes [c, a]. isOnHome reads the old cache
     * throughout the loop, because the cache is only replaced by saveHomePackages at the end.
     */
    synchronized void saveHomeOrder(List<AppEntry> orderedApps) {
        // Keep the given order, but only for packages that are already on Home.
        LinkedHashSet<String> orderedHome = new LinkedHashSet<>();
        for (AppEntry app : orderedApps) {
            if (isOnHome(app.packageName)) {
                orderedHome.add(app.packageName);
            }
        }
        saveHomePackages(orderedHome);
    }

    synchronized void removePackage(String packageName) {
        // Drop the hidden and Home bookkeeping of a removed package.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // remove changes the cache and returns true only if the package was hidden, so preferences
        // are written only on a real change.
        if (getHiddenPackages().remove(packageName)) {
            preferences.edit().putStringSet(KEY_HIDDEN, new HashSet<>(getHiddenPackages())).apply();
        }

        LinkedHashSet<String> home = getHomePackages();
        if (home.remove(packageName)) {
            saveHomePackages(home);
        }
    }

    private LinkedHashSet<String> getHiddenPackages() {
        if (hiddenPackagesCache == null) {
            // A null default means a missing key yields an empty set.
            Set<String> hidden = preferences.getStringSet(KEY_HIDDEN, null);
            hiddenPackagesCache = hidden == null
                    ? new LinkedHashSet<>()
                    : new LinkedHashSet<>(hidden);
        }
        return hiddenPackagesCache;
    }

    private LinkedHashSet<String> getHomePackages() {
        if (homePackagesCache == null) {
            String serialized = preferences.getString(KEY_HOME_APPS, "");
            homePackagesCache = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(serialized)) {
                // Empty pieces are skipped, so blank lines in the stored string add nothing.
                for (String packageName : serialized.split("\\n")) {
                    if (!TextUtils.isEmpty(packageName)) {
                        homePackagesCache.add(packageName);
                    }
                }
            }
        }
        return homePackagesCache;
    }

    private void saveHomePackages(LinkedHashSet<String> packages) {
        // Stored newline-separated to keep the order; package names cannot contain a newline.
        homePackagesCache = new LinkedHashSet<>(packages);
        // Names are joined with no trailing separator: [a, b] is stored as "a\nb", and an empty
        // set as an empty string.
        StringBuilder builder = new StringBuilder();
        for (String packageName : packages) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(packageName);
        }
        preferences.edit().putString(KEY_HOME_APPS, builder.toString()).apply();
    }

    private void queryApps(PackageManager packageManager, String category, Map<String, AppEntry> output) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(category);

        List<ResolveInfo> resolves = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolves) {
            if (resolveInfo.activityInfo == null) {
                continue;
            }
            String packageName = resolveInfo.activityInfo.packageName;
            // Skipping this app's own package and packages already collected keeps at most one
            // entry per package; the first matching activity wins.
            if (context.getPackageName().equals(packageName) || output.containsKey(packageName)) {
                continue;
            }

            String label;
            Drawable icon;
            try {
                label = String.valueOf(resolveInfo.loadLabel(packageManager));
                icon = resolveInfo.loadIcon(packageManager);
            } catch (Exception ignored) {
                label = packageName;
                icon = context.getDrawable(android.R.drawable.sym_def_app_icon);
            }

            output.put(packageName, new AppEntry(
                    packageName,
                    resolveInfo.activityInfo.name,
                    label,
                    icon));
        }
    }

    private void applyHomeOrder(List<AppEntry> apps) {
        LinkedHashSet<String> home = getHomePackages();
        if (home.isEmpty()) {
            return;
        }

        // A package's rank is its position in the Home set; installed apps not on Home get no
        // rank.
        Map<String, Integer> rank = new HashMap<>();
        int index = 0;
        for (String packageName : home) {
            rank.put(packageName, index++);
        }

        // Ranked apps sort by rank and come before unranked ones. Two unranked apps compare equal,
        // so the stable sort keeps their label order. Home packages that are not installed simply
        // do not appear.
        Collections.sort(apps, (first, second) -> {
            Integer firstRank = rank.get(first.packageName);
            Integer secondRank = rank.get(second.packageName);
            if (firstRank != null && secondRank != null) {
                return firstRank.compareTo(secondRank);
            }
            if (firstRank != null) {
                return -1;
            }
            if (secondRank != null) {
                return 1;
            }
            return 0;
        });
    }

    private void sortApps(List<AppEntry> apps) {
        Collections.sort(apps, (first, second) -> compareLabels(first.label, second.label));
    }

    private int compareLabels(String first, String second) {
        // Both labels are lowercased in the default locale, so case does not affect the order.
        return first.toLowerCase(Locale.getDefault())
                .compareTo(second.toLowerCase(Locale.getDefault()));
    }
}
