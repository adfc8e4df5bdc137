// Stand-in for the SlidingMenu library's activity helper (com.slidingmenu.lib.app, not served by
// any registry): puts the activity's window, or only its content, above a SlidingMenu whose menu
// is the behind view, with the members SideDrawerActivity calls.
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {
    private final Activity activity;
    private SlidingMenu slidingMenu;
    private View content;
    private boolean slidingActionBar = true;

    public SlidingActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        slidingMenu = new SlidingMenu(activity);
    }

    /**
     * Moves the window's view, with the action bar, or else the registered content, above the
     * menu.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        // The saved state is ignored here, so a menu that was open before the activity was
        // recreated comes back closed; the library's helper reopens it.
        ViewGroup parent;
        View above;
        if (slidingActionBar) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
            above = parent.getChildAt(0);
        } else {
            above = content;
            parent = (ViewGroup) above.getParent();
        }
        parent.removeView(above);
        slidingMenu.setContent(above);
        parent.addView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Whether the action bar slides with the content. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        slidingActionBar = enabled;
    }

    public View findViewById(int id) {
        return slidingMenu.findViewById(id);
    }

    public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
        content = view;
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        slidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    public void showBehind() {
        slidingMenu.showBehind();
    }

    public void showAbove() {
        slidingMenu.showAbove();
    }

    /** Back closes the open menu. */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isBehindShowing()) {
            slidingMenu.showAbove();
            return true;
        }
        return false;
    }
}
