// Stand-in for androidx.appcompat.app.ActionBar (AndroidX AppCompat), not the real library:
// forwards the calls the app makes to the platform android.app.ActionBar it wraps.
package androidx.appcompat.app;

import android.view.View;

public class ActionBar {
    final android.app.ActionBar platform;

    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void hide() {
        platform.hide();
    }

    public void show() {
        platform.show();
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        platform.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        platform.setDisplayShowTitleEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        platform.setDisplayShowHomeEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        platform.setHomeButtonEnabled(enabled);
    }

    public void setCustomView(View view) {
        platform.setCustomView(view);
    }

    public void setCustomView(View view, LayoutParams params) {
        platform.setCustomView(view, params);
    }

    public View getCustomView() {
        return platform.getCustomView();
    }

    /** Layout parameters for a custom action bar view; a real ViewGroup.LayoutParams. */
    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
