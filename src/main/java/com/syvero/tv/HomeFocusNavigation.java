/*
 * Maps a D-pad key to a focus move between the dock and the settings item: Up while settings is
 * not focused focuses settings, and Down while settings is focused returns to the dock. Move mode,
 * a visible popup or a visible dialog makes every key yield NONE.
 */
package com.syvero.tv;

import android.view.KeyEvent;

final class HomeFocusNavigation {

    static final int NONE = 0;
    static final int FOCUS_SETTINGS = 1;
    static final int RETURN_TO_DOCK = 2;

    private HomeFocusNavigation() {
    }

    static int actionForKey(int keyCode, boolean settingsFocused,
            boolean moveMode, boolean popupVisible, boolean dialogVisible) {
        if (moveMode || popupVisible || dialogVisible) {
            return NONE;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !settingsFocused) {
            return FOCUS_SETTINGS;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && settingsFocused) {
            return RETURN_TO_DOCK;
        }
        return NONE;
    }
}
