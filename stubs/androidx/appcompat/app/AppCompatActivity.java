// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat), not the real library:
// a plain platform Activity whose support action bar wraps the platform action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /** The platform action bar wrapped as an {@link ActionBar}, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.platform != platform) {
            supportActionBar = new ActionBar(platform);
        }
        return supportActionBar;
    }
}
