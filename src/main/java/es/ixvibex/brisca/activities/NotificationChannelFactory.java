/*
 * Static helper that builds a NotificationChannel from an id, a display name and an importance
 * level; its one method is marked for API 26 and only fits calls made on Android O or later.
 */
package es.ixvibex.brisca.activities;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
        // Utility class
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(final String id,
                                             final CharSequence name,
                                             final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
