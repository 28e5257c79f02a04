/*
 * Robolectric tests for AlertActivity's countdown: each test sets permissions and Prefs numbers,
 * builds the activity, advances the paused main looper's virtual clock, then reads the timer text,
 * the next started activity, the last SMS and toasts from the shadows. Numbers and grants are set
 * before creation because the activity uses them when the count reaches zero. Locations are
 * planted in the shadow LocationManager, where the fused-location stub looks for them.
 */
package jp.rallerel.micssoft.crashdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    /**
     * The order matters: open_requestsMissingPermissions_andDenialShowsToast expects exactly these
     * three, in this order, when none is granted.
     */
    private static final String[] PERMS = {
            Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearSentSms() {
        // The default SmsManager's shadow keeps the last sent message, so it is cleared first; a
        // null from lastSms() then means this test sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private static void waitSeconds(int seconds) {
        // idleFor moves the main looper's clock forward and runs every task that falls due on the
        // way, so delayed countdown ticks run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void setLastLocation(double lat, double lng) {
        // The fused-location stub scans every LocationManager provider and keeps the fix with the
        // latest time, so a GPS fix stamped now is the one it returns.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    @Test
    public void countsDown_andOkClosesWithoutCallingOrTexting() {
        shadowOf(app).grantPermissions(PERMS);
        Prefs.setDialNumber(app, "119");
        Prefs.setEmergencyNumber(app, "090111");
        ActivityController<AlertActivity> controller =
                Robolectric.buildActivity(AlertActivity.class).create();
        AlertActivity activity = controller.get();
        TextView timer = activity.findViewById(R.id.txtTimer);
        // Right after create(), before start and resume, the timer already reads 30.
        assertEquals("30", timer.getText().toString());

        controller.start().resume().visible();
        // The shown value is read back rather than assumed; two seconds must lower it by exactly
        // two, one step per second, for example 30 to 28.
        int shown = Integer.parseInt(timer.getText().toString());
        waitSeconds(2);
        assertEquals(String.valueOf(shown - 2), timer.getText().toString());

        activity.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy(); // what the system does after finish()
        // Thirty more seconds would pass zero, so no call intent and no SMS prove OK stopped the
        // countdown.
        waitSeconds(30);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(lastSms());
    }

    @Test
    public void atZero_callsAndTextsEachNumberTheLocation() {
        shadowOf(app).grantPermissions(PERMS);
        Prefs.setDialNumber(app, "119");
        Prefs.setEmergencyNumber(app, "090111,090222");
        setLastLocation(35.5, 139.25);
        AlertActivity activity = Robolectric.setupActivity(AlertActivity.class);

        waitSeconds(31);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:119", call.getDataString());
        // Only the last SMS is visible: it goes to 090222, the second entry of the comma-separated
        // list, with a maps link built from the planted latitude and longitude.
        assertEquals("090222", lastSms().getDestinationAddress());
        assertEquals("https://maps.google.com/?q=35.5,139.25", lastSms().getText());
        // The toast count is pinned at four, so any toast added to or removed from this path
        // breaks it.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void atZero_textsAlthoughTheScreenStopsBeforeTheLocationArrives() {
        shadowOf(app).grantPermissions(PERMS);
        Prefs.setEmergencyNumber(app, "090111");
        setLastLocation(35.5, 139.25);
        ActivityController<AlertActivity> controller =
                Robolectric.buildActivity(AlertActivity.class).setup();

        waitSeconds(29);
        // After 29 seconds the next queued task is the zero step; running only that one lets the
        // test destroy the activity before any later task runs.
        shadowOf(Looper.getMainLooper()).runOneTask(); // zero: proceedEmergency() and finish()
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy(); // what the system does after finish()
        waitSeconds(1);

        // The text still goes out after destroy(), so sending the location does not depend on the
        // activity staying alive.
        assertEquals("https://maps.google.com/?q=35.5,139.25", lastSms().getText());
    }

    @Test
    public void atZero_withoutLocation_textsFallback() {
        shadowOf(app).grantPermissions(PERMS);
        Prefs.setEmergencyNumber(app, "090111");
        Robolectric.setupActivity(AlertActivity.class);

        waitSeconds(31);

        assertEquals("090111", lastSms().getDestinationAddress());
        // No fix is planted, so the stub yields a null location and this fallback text is sent
        // instead of a link.
        assertEquals("位置を取得できませんでした", lastSms().getText());
    }

    @Test
    public void atZero_withoutLocationPermission_textsFallback() {
        // Only SEND_SMS is granted; without a location permission the stub's task fails, which
        // also ends in the fallback text although a fix is planted.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Prefs.setEmergencyNumber(app, "090111");
        setLastLocation(35.5, 139.25);
        Robolectric.setupActivity(AlertActivity.class);

        waitSeconds(31);

        assertEquals("位置を取得できませんでした", lastSms().getText());
    }

    @Test
    public void atZero_withoutNumberOrCallPermission_dialsAndSaysNoContact() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Prefs.setDialNumber(app, "119");
        AlertActivity activity = Robolectric.setupActivity(AlertActivity.class);

        waitSeconds(31);

        Intent dial = shadowOf(activity).getNextStartedActivity();
        // With no emergency number and no CALL_PHONE grant, the call falls back to ACTION_DIAL and
        // no SMS is sent.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:119", dial.getDataString());
        assertEquals("緊急連絡先が未設定です（設定→電話番号）", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }

    @Test
    public void open_requestsMissingPermissions_andDenialShowsToast() {
        // Nothing is granted, so opening requests all three.
        AlertActivity activity = Robolectric.setupActivity(AlertActivity.class);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMS), Arrays.asList(request.requestedPermissions));
        // Only CALL_PHONE, the second entry, is denied; that single denial is enough for the
        // warning toast.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("必要な権限が不足しています。緊急機能の一部が利用できません。",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void open_withAllPermissions_requestsNothing() {
        shadowOf(app).grantPermissions(PERMS);
        AlertActivity activity = Robolectric.setupActivity(AlertActivity.class);

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
