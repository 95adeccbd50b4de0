/*
 * Routes remote-control key events for the wrapped launcher activity. On the home page it handles
 * focus jumps to the settings gear or the dock, long-press and menu entry into app move mode,
 * move-mode and popup keys, and the X button. Everything else goes to the activity's default
 * dispatch. dispatchKeyEvent runs on each event. Two stored key codes, one for a long press and
 * one for a home focus jump, make it consume the rest of that press until its ACTION_UP clears
 * them. onKeyDown sends Back through navigateBack, which steps through popups and pages.
 */
package com.syvero.tv;

import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

final class RemoteKeyController extends ContextWrapper {
  final MainActivity host;
  /**
   * Set when a long press on an activation key has opened move mode; with the key code below, it
   * swallows that key's later events. Code 0 means none.
   */
  private boolean remoteLongPressHandled;
  private int remoteLongPressKeyCode = 0;
  /**
   * Key code whose ACTION_DOWN moved home focus to the gear or the dock, or 0 for none. Its
   * repeats and its release are consumed so no other handler acts on them.
   */
  private int handledHomeFocusKey = 0;
  RemoteKeyController(MainActivity host) {
    super(host);
    this.host = host;
  }
  /**
   * Only the switch from touch to remote input refreshes move-mode visuals, and only while a
   * package is in move mode.
   */
  void markRemoteInput() {
    boolean wasTouch = host.lastInputWasTouch;
    host.lastInputWasTouch = false;
    if (wasTouch && !TextUtils.isEmpty(host.moveModePackage)) host.homePageController.updateMoveModeVisuals();
  }
  boolean dispatchKeyEvent(KeyEvent event) {
    markRemoteInput();
    int keyCode = event.getKeyCode();
    // Must run before the swallow check, so a fresh press (repeat count 0) of the same key clears
    // stale long-press state instead of being eaten.
    resetRemoteLongPressOnFreshDown(event);
    if (remoteLongPressHandled && keyCode == remoteLongPressKeyCode) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        remoteLongPressHandled = false;
        remoteLongPressKeyCode = 0;
      }
      return true;
    }
    if (!"home".equals(host.currentPage)) return host.dispatchKeyEventToSuper(event);
    // Back and Escape are consumed on both down and up while moving an app, so onKeyDown never
    // turns them into page navigation.
    if (!TextUtils.isEmpty(host.moveModePackage) && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
      if (event.getAction() == KeyEvent.ACTION_UP) host.homePageController.cancelMoveMode();
      return true;
    }
    boolean popupOpen = host.activeAppPopup != null && host.activeAppPopup.isShowing();
    if (handledHomeFocusKey == keyCode) {
      if (event.getAction() == KeyEvent.ACTION_UP) handledHomeFocusKey = 0;
      return true;
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      View currentFocus = host.content == null ? null : host.content.findFocus();
      View homeGear = host.homePageController.homeSettingsGear();
      int homeFocusAction = HomeFocusNavigation.actionForKey(keyCode, currentFocus == homeGear,
        !TextUtils.isEmpty(host.moveModePackage), popupOpen, host.homeDialogShowing);
      // The jump counts only if the gear is attached, shown and focusable and accepts focus;
      // otherwise the event continues to the checks below.
      if (homeFocusAction == HomeFocusNavigation.FOCUS_SETTINGS && homeGear != null
          && homeGear.isAttachedToWindow() && homeGear.isShown() && homeGear.isFocusable()
          && homeGear.requestFocus()) {
        handledHomeFocusKey = keyCode;
        return true;
      }
      if (homeFocusAction == HomeFocusNavigation.RETURN_TO_DOCK) {
        View dockTarget = host.homePageController.homeDockFocusTarget();
        if (dockTarget != null && dockTarget.isAttachedToWindow() && dockTarget.isShown()
            && dockTarget.isFocusable() && dockTarget.requestFocus()) {
          host.lastHomeFocusWasSettingsGear = false;
          handledHomeFocusKey = keyCode;
          return true;
        }
      }
    }
    boolean activationKey = isHomeActivationKey(keyCode);
    // isLongPress arrives on a held key's ACTION_DOWN. It is used only with no popup open and with
    // both a focused app and its card.
    if (!popupOpen && event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress() && activationKey) {
      AppEntry longPressApp = host.homePageController.focusedHomeApp();
      View longPressCard = host.homePageController.focusedHomeCard();
      if (longPressApp != null && longPressCard != null) {
        remoteLongPressHandled = true;
        remoteLongPressKeyCode = keyCode;
        // Swallow the rest of this key press so its release does not trigger another action.
        host.homePageController.enterMoveMode(longPressApp);
        host.homePageController.markHomeLongPressGuideSeen();
        host.homePageController.showAppActions(longPressApp, longPressCard);
        return true;
      }
    }
    if (!TextUtils.isEmpty(host.moveModePackage)) {
      String actionTag = host.homePageController.focusedAppPopupActionTag();
      // In move mode with the popup open, Up on the uninstall action or Down on the hide action
      // closes the popup rather than moving focus out of it.
      if (popupOpen && ((keyCode == KeyEvent.KEYCODE_DPAD_UP && "uninstall".equals(actionTag))
          || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && "hide".equals(actionTag)))) {
        return host.homePageController.closeAppPopupOnRelease(event);
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        return host.homePageController.handleMoveModeHorizontalKey(keyCode, event);
      }
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          if (popupOpen) host.homePageController.dismissActiveAppPopup();
          else host.homePageController.toggleMoveMode(host.homePageController.findAppByPackage(host.moveModePackage));
        }
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
        // When an action item in the popup has focus, default dispatch lets that item take the
        // click. Otherwise a release ends move mode, or cancels it if the package no longer
        // matches an app.
        if (popupOpen && host.homePageController.focusedAppPopupActionTag() != null) {
          return host.dispatchKeyEventToSuper(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
          AppEntry movingApp = host.homePageController.findAppByPackage(host.moveModePackage);
          if (movingApp != null) host.homePageController.toggleMoveMode(movingApp);
          else host.homePageController.cancelMoveMode();
        }
        return true;
      }
    }
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      AppEntry menuApp = host.homePageController.focusedHomeApp();
      if (menuApp == null) return host.dispatchKeyEventToSuper(event);
      if (event.getAction() == KeyEvent.ACTION_UP) host.homePageController.toggleMoveMode(menuApp);
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
      View focusedCard = host.homePageController.focusedHomeCard();
      // The card's tag is cast to a String package name to look up its app; without one, X gets
      // default handling.
      AppEntry focusedApp = focusedCard == null ? null : host.homePageController.findAppByPackage((String) focusedCard.getTag());
      if (focusedApp == null) return host.dispatchKeyEventToSuper(event);
      if (event.getAction() == KeyEvent.ACTION_UP) {
        if (popupOpen) host.homePageController.dismissActiveAppPopup();
        else {
          host.homePageController.enterMoveMode(focusedApp);
          host.homePageController.showAppActions(focusedApp, focusedCard);
        }
      }
      return true;
    }
    return host.dispatchKeyEventToSuper(event);
  }
  void resetRemoteLongPressOnFreshDown(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
      remoteLongPressHandled = false;
      remoteLongPressKeyCode = 0;
    }
  }
  boolean isHomeActivationKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
      || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A;
  }
  /**
   * Checks run in priority order: leave move mode, then close the popup, then wallpapers and
   * manage return to settings, and settings returns home. It returns true on the home page even
   * when nothing changed, so Back is consumed there.
   */
  boolean navigateBack() {
    if ("home".equals(host.currentPage) && !TextUtils.isEmpty(host.moveModePackage)) {
      host.homePageController.cancelMoveMode();
      return true;
    }
    if (host.activeAppPopup != null && host.activeAppPopup.isShowing()) {
      host.homePageController.dismissActiveAppPopup();
      return true;
    }
    if ("wallpapers".equals(host.currentPage)) {
      host.settingsManageController.showSettings();
      return true;
    }
    if ("manage".equals(host.currentPage)) {
      host.settingsManageController.showSettings();
      return true;
    }
    if ("settings".equals(host.currentPage)) {
      host.homePageController.showHomeRestoringAppFocus();
      return true;
    }
    return "home".equals(host.currentPage);
  }
  boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Repeats of a held Back are swallowed, so holding it steps back only once.
      if (event.getRepeatCount() > 0) return true;
      if (navigateBack()) return true;
    }
    return host.onKeyDownSuper(keyCode, event);
  }
}
