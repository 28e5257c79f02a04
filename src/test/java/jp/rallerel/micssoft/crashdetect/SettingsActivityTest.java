/*
 * Robolectric tests for SettingsActivity: the four stored settings are shown on open and saved
 * back after validation, and the test SMS goes to the typed number, asking for SEND_SMS first when
 * it is missing. The like section offers three amounts in a spinner and uses Google Play Billing,
 * which has no Play Store behind it here, so the SKU query and the consume both fail and only
 * their toasts and the unchanged stored amount are checked. Purchase results are injected by
 * calling onPurchasesUpdated directly.
 */
package jp.rallerel.micssoft.crashdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearSentSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private static void type(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(SettingsActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void open_showsStoredSettings() {
        Prefs.setEmergencyNumber(app, "090111,090222");
        Prefs.setDialNumber(app, "119");
        Prefs.setImpactG(app, 3.5f);
        Prefs.setStillnessDelayMs(app, 30500);

        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals("090111,090222", field(activity, R.id.inputPhone));
        assertEquals("119", field(activity, R.id.inputDial));
        // 3.5f comes back as 3.5, with no trailing zeros.
        assertEquals("3.5", field(activity, R.id.inputImpactG));
        // 30500 ms shows as 30, not 31, so milliseconds are cut to whole seconds rather than
        // rounded.
        assertEquals("30", field(activity, R.id.inputStillnessSec));
    }

    @Test
    public void save_storesAllFourAndCloses() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The surrounding spaces are trimmed before storing, as the check below shows.
        type(activity, R.id.inputPhone, " 090111,090222 ");
        type(activity, R.id.inputDial, "119");
        type(activity, R.id.inputImpactG, "10");
        type(activity, R.id.inputStillnessSec, "5");

        activity.findViewById(R.id.btnSave).performClick();

        assertEquals("090111,090222", Prefs.getEmergencyNumber(app));
        assertEquals("119", Prefs.getDialNumber(app));
        assertEquals(10f, Prefs.getImpactG(app), 0f);
        // Seconds are stored as milliseconds: 5 becomes 5000.
        assertEquals(5000L, Prefs.getStillnessDelayMs(app));
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void save_withBadG_orBadSeconds_showsToastAndStoresNothing() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        type(activity, R.id.inputPhone, "090111");
        // 10.5 is above the upper bound of 10 and is rejected.
        type(activity, R.id.inputImpactG, "10.5");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("しきい値Gは 0.5〜10 の範囲で入力してください", ShadowToast.getTextOfLatestToast());

        // 0.5 passes as the inclusive lower bound, since the next toast is about the seconds; 301
        // is one past 300.
        type(activity, R.id.inputImpactG, "0.5");
        type(activity, R.id.inputStillnessSec, "301");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("静止待機は 5〜300 秒で入力してください", ShadowToast.getTextOfLatestToast());

        // Not even the valid number was stored, so validation rejects the save before any value is
        // written, and the screen stays open.
        assertEquals("", Prefs.getEmergencyNumber(app));
        assertEquals(Prefs.DEFAULT_IMPACT_G, Prefs.getImpactG(app), 0f);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void testSms_withPermission_sendsToTypedNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The number is only typed, never saved, so the test SMS takes the field's text, not
        // stored settings.
        type(activity, R.id.inputPhone, "090111");

        activity.findViewById(R.id.btnTest).performClick();

        assertEquals("090111", lastSms().getDestinationAddress());
        assertEquals("【テスト】CrashDetect: この番号に通知を送信します。", lastSms().getText());
        assertEquals("テストSMSを送信しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testSms_withoutPermission_asksAndSendsOnGrant() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        type(activity, R.id.inputPhone, "090111");

        activity.findViewById(R.id.btnTest).performClick();

        // Without SEND_SMS the click sends nothing; the activity asks for it and sends only once
        // the granted result arrives.
        assertNull(lastSms());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("090111", lastSms().getDestinationAddress());
    }

    @Test
    public void testSms_withEmptyNumber_onlyShowsToast() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // A number of only spaces counts as empty, so the text is trimmed before the check.
        type(activity, R.id.inputPhone, " ");

        activity.findViewById(R.id.btnTest).performClick();

        assertNull(lastSms());
        assertEquals("先に電話番号を保存してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void like_offersAmounts_andWithoutPlayStoreGetsNoSkuDetails() {
        Prefs.setLikeAmount(app, 1000);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Spinner spinner = activity.findViewById(R.id.inputLikeAmount);
        assertEquals(3, spinner.getCount());
        assertEquals("100", spinner.getItemAtPosition(0));
        assertEquals("500", spinner.getItemAtPosition(1));
        // The stored 1000 is preselected among the fixed choices 100, 500 and 1000.
        assertEquals("1000", spinner.getSelectedItem());

        activity.findViewById(R.id.btnLike).performClick();
        // Idling runs the billing callbacks posted to the main looper; with no Play Store the SKU
        // details never arrive, so the failure toast shows and the stored amount stays 1000.
        ShadowLooper.idleMainLooper();

        assertEquals("SKU情報が取得できませんでした", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, Prefs.getLikeAmount(app));
    }

    @Test
    public void purchaseUpdates_showCancelFailureOrConsume() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("500", ((Spinner) activity.findViewById(R.id.inputLikeAmount)).getSelectedItem());

        // Cancel and error results come with a null purchase list, which the activity must accept.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("購入がキャンセルされました", ShadowToast.getTextOfLatestToast());

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("購入に失敗しました"));

        // A purchase of like_100 with a token; its consume fails here, so the stored amount stays
        // at the default.
        Purchase purchase = new Purchase(
                "{\"productIds\":[\"like_100\"],\"purchaseToken\":\"token\"}", "signature");
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("購入の消費に失敗しました"));
        assertEquals(Prefs.DEFAULT_LIKE_AMOUNT, Prefs.getLikeAmount(app));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
