/*
 * Decides whether an app with given Home and hidden flags passes a list filter. HOME leaves out
 * hidden apps, NOT_ADDED ignores the hidden flag, and any unknown filter value behaves like ALL.
 */
package com.syvero.tv;

final class ManageAppFilter {

    static final int ALL = 0;
    static final int HOME = 1;
    static final int HIDDEN = 2;
    static final int NOT_ADDED = 3;

    private ManageAppFilter() {
    }

    static boolean includes(int filter, boolean onHome, boolean hidden) {
        if (filter == HOME) {
            return onHome && !hidden;
        }
        if (filter == HIDDEN) {
            return hidden;
        }
        if (filter == NOT_ADDED) {
            return !onHome;
        }
        return true;
    }
}
