/*
 * Robolectric tests for MainActivity: opening it shows the overlay-permission dialog and requests
 * runtime permissions, and CrashDetectionService starts only after the result comes back, granted
 * or denied, with the status text telling which. Button tests grant the permissions first, click,
 * then read the started or stopped service, the status text, the shown dialog or the next activity
 * from the shadows.
 */
package jp.rallerel.micssoft.crashdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The request on open must include all of these plus SEND_SMS; containsAll ignores order and
     * extra entries.
     */
    private static final String[] RUNTIME_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS};

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity startGranted() {
        shadowOf(app).grantPermissions(RUNTIME_PERMS);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    private void assertServiceStarted() {
        // getNextStartedService removes the entry it returns, so each call checks a separate
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CrashDetectionService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void start_asksForOverlayAndPermissions_thenStartsMonitoring() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(RUNTIME_PERMS)));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.SEND_SMS));
        // Peeking consumes nothing; no service starts while the permission request is unanswered.
        assertEquals(null, shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so every entry reads as
        // granted; the shadow grant above keeps later permission checks in line with it.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        assertServiceStarted();
        assertEquals("監視中", status(activity));
    }

    @Test
    public void start_withPermissionsDenied_stillStartsServiceAndSaysSo() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Even with every permission denied the service starts, and the status reports the
        // shortage instead of the monitoring text.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        assertServiceStarted();
        assertEquals("権限が不足しています。", status(activity));
    }

    @Test
    public void startButton_startsService() {
        MainActivity activity = startGranted();
        // Clearing the starts made on open and blanking the status makes the checks below prove
        // that the click itself started the service and set the text.
        shadowOf(app).clearStartedServices();
        ((TextView) activity.findViewById(R.id.txtStatus)).setText("");

        activity.findViewById(R.id.btnStart).performClick();

        assertServiceStarted();
        assertEquals("監視中", status(activity));
    }

    @Test
    public void stopButton_stopsService() {
        MainActivity activity = startGranted();
        activity.findViewById(R.id.btnStop).performClick();

        // Stops are recorded apart from starts, so this reads the stop the button made.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CrashDetectionService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("停止中", status(activity));
    }

    @Test
    public void disclaimerButton_showsDisclaimerDialog() {
        MainActivity activity = startGranted();
        activity.findViewById(R.id.btnDisclaimer).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is found by the AppCompat id, which holds only while the disclaimer is an
        // AppCompat AlertDialog.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.disclaimer_title), title.getText().toString());
        assertEquals(activity.getString(R.string.disclaimer_text), message.getText().toString());
    }

    @Test
    public void settingsButton_opensSettings() {
        MainActivity activity = startGranted();
        activity.findViewById(R.id.btnSettings).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
