/*
 * Places the settings item one slot past the visible apps, treating negative counts as zero.
 */
package com.syvero.tv;

final class HomeDockMetrics {

    private HomeDockMetrics() {
    }

    static int settingsInsertionIndex(int visibleAppCount) {
        return Math.max(0, visibleAppCount) + 1;
    }
}
