/*
 * Thin static wrappers around platform calls that exist only from the API level in each
 * @RequiresApi annotation. Callers must check Build.VERSION.SDK_INT first, as
 * CrashDetectionService and AlertActivity do before the channel, lock-screen and foreground calls.
 */
package jp.rallerel.micssoft.crashdetect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ApiCompat {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        // This only builds the channel object. It takes effect once passed to
        // NotificationManager.createNotificationChannel.
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    public static void setShowWhenLocked(AlertActivity activity, boolean show) {
        activity.setShowWhenLocked(show);
    }

    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    public static void setTurnScreenOn(AlertActivity activity, boolean on) {
        activity.setTurnScreenOn(on);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermissions(AlertActivity activity, String[] perms, int reqCode) {
        activity.requestPermissions(perms, reqCode);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void startForeground(
            CrashDetectionService svc, int id, Notification notif, int type) {
        // The system requires the given type to be declared for this service in the manifest.
        svc.startForeground(id, notif, type);
    }
}
