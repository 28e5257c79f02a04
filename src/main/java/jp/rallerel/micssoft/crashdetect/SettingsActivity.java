/*
 * Lets the user edit and store the emergency SMS number, dial number, impact threshold in G and
 * stillness wait, send a test SMS, and buy a consumable "like" tip through Google Play Billing.
 * onCreate loads the current values from Prefs into the fields, wires the save, test and like
 * buttons, and opens the billing connection that onDestroy closes. A like purchase goes from
 * querySkuDetailsAsync to launchBillingFlow and comes back through onPurchasesUpdated, which
 * consumes each purchase and records its amount in Prefs so the spinner preselects it next time.
 */
package jp.rallerel.micssoft.crashdetect;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private EditText inputSmsPhone;
    private EditText inputDial; // 119など
    private EditText inputImpactG;
    private EditText inputStillnessSec;
    private Button btnSave;
    private Button btnTestSms;
    private BillingClient billingClient;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * AndroidX requires; the callback continues the test send once SEND_SMS is granted, otherwise
     * it shows a toast.
     */
    private final ActivityResultLauncher<String> requestSmsPerm = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    sendTestSms();
                } else {
                    Toast.makeText(this, "SMS送信の権限がありません", Toast.LENGTH_SHORT).show();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        inputSmsPhone = findViewById(R.id.inputPhone);
        inputDial = findViewById(R.id.inputDial);
        inputImpactG = findViewById(R.id.inputImpactG);
        inputStillnessSec = findViewById(R.id.inputStillnessSec);
        btnSave = findViewById(R.id.btnSave);
        btnTestSms = findViewById(R.id.btnTest);

        inputSmsPhone.setText(Prefs.getEmergencyNumber(this));
        inputDial.setText(Prefs.getDialNumber(this));
        inputImpactG.setText(String.valueOf(Prefs.getImpactG(this)));
        // Prefs keeps the stillness delay in milliseconds but the field shows whole seconds, e.g.
        // 30000 ms displays as 30.
        inputStillnessSec.setText(String.valueOf(Prefs.getStillnessDelayMs(this) / 1000));

        btnSave.setOnClickListener(v -> {
            String phone = inputSmsPhone.getText().toString().trim();
            String dial = inputDial.getText().toString().trim();
            float g;
            long sec;
            // A parse failure and an out-of-range value land in the same catch, so "abc" and 12
            // give the same message; 0.5 and 10 themselves are accepted.
            try {
                g = Float.parseFloat(inputImpactG.getText().toString().trim());
                if (g < 0.5f || g > 10f) throw new IllegalArgumentException();
            } catch (Exception e) {
                Toast.makeText(this, "しきい値Gは 0.5〜10 の範囲で入力してください", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                sec = Long.parseLong(inputStillnessSec.getText().toString().trim());
                if (sec < 5 || sec > 300) throw new IllegalArgumentException();
            } catch (Exception e) {
                Toast.makeText(this, "静止待機は 5〜300 秒で入力してください", Toast.LENGTH_LONG).show();
                return;
            }
            // Nothing is written until both numbers pass validation, so a rejected entry leaves
            // every stored setting as it was.
            Prefs.setEmergencyNumber(this, phone);
            if (dial.isEmpty()) {
                Prefs.setDialNumber(this, "");
            } else {
                Prefs.setDialNumber(this, dial);
            }
            Prefs.setImpactG(this, g);
            // Converted back to milliseconds, e.g. 45 seconds is stored as 45000.
            Prefs.setStillnessDelayMs(this, sec * 1000);
            Toast.makeText(this, "保存しました", Toast.LENGTH_SHORT).show();
            finish();
        });

        btnTestSms.setOnClickListener(v -> {
            // Sends at once if SEND_SMS is already held; otherwise the permission launcher's
            // callback performs the send after the grant.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                sendTestSms();
            } else {
                requestSmsPerm.launch(android.Manifest.permission.SEND_SMS);
            }
        });

        // Google Play 消費型課金: いいね投げ銭
        Spinner spinLike = findViewById(R.id.inputLikeAmount);
        Button btnLike = findViewById(R.id.btnLike);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item,
            Arrays.asList("100", "500", "1000"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinLike.setAdapter(adapter);
        // 既存の保存値を反映
        int saved = Prefs.getLikeAmount(this);
        int initIndex = 1; // 既定は500
        if (saved == 100) initIndex = 0;
        else if (saved == 500) initIndex = 1;
        else if (saved == 1000) initIndex = 2;
        spinLike.setSelection(initIndex);

        // This activity is registered as the purchases listener, so completed billing flows return
        // through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult billingResult) {}
            @Override public void onBillingServiceDisconnected() {}
        });

        btnLike.setOnClickListener(v -> {
            String sel = (String) spinLike.getSelectedItem();
            int amount;
            try { amount = Integer.parseInt(sel); } catch (Exception e) { Toast.makeText(this, "金額の選択に誤りがあります", Toast.LENGTH_SHORT).show(); return; }
            // Only 100, 500 and 1000 map to a product id; the null check catches any other value.
            String sku = mapAmountToSku(amount);
            if (sku == null) {
                Toast.makeText(this, "対応していない金額です。100, 500, 1000 を指定してください", Toast.LENGTH_LONG).show();
                return;
            }
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(sku))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            // One product id is requested, so the first entry of the result is the one to buy; a
            // null or empty list means the lookup failed and no flow starts.
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    runOnUiThread(() -> Toast.makeText(this, "SKU情報が取得できませんでした", Toast.LENGTH_LONG).show());
                    return;
                }
                SkuDetails skuDetails = skuDetailsList.get(0);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                billingClient.launchBillingFlow(this, flowParams);
            });
        });
    }

    /**
     * Product ids for the three tip amounts; skuToAmount is the inverse, and both must change
     * together.
     */
    private String mapAmountToSku(int amount) {
        switch (amount) {
            case 100: return "like_100";
            case 500: return "like_500";
            case 1000: return "like_1000";
            default: return null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Only OK with a non-null list counts as paid; OK with a null list falls through to the
        // failure toast.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // 消費型は必ず consumeAsync を呼ぶ
            for (Purchase p : purchases) {
                // The first product id is read before the async consume so the callback can turn
                // it into an amount; a purchase with no ids yields null.
                String sku = (p.getSkus()!=null && !p.getSkus().isEmpty()) ? p.getSkus().get(0) : null;
                // Consuming by purchase token lets the same tip product be bought again.
                ConsumeParams cp = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                if (billingClient != null) {
                    billingClient.consumeAsync(cp, (res, token) -> {
                        if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An unknown or null id maps to -1 and is not stored, but the success
                            // toast still shows.
                            int amount = skuToAmount(sku);
                            if (amount > 0) {
                                Prefs.setLikeAmount(this, amount);
                            }
                            // Toasts go through runOnUiThread so they appear on the main thread
                            // whichever thread delivers the callback.
                            runOnUiThread(() -> Toast.makeText(this, "購入・消費成功: " + sku, Toast.LENGTH_LONG).show());
                        } else {
                            Log.w("Billing", "consumeAsync failed: " + res.getDebugMessage());
                            runOnUiThread(() -> Toast.makeText(this, "購入の消費に失敗しました: " + res.getDebugMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            runOnUiThread(() -> Toast.makeText(this, "購入がキャンセルされました", Toast.LENGTH_SHORT).show());
        } else {
            runOnUiThread(() -> Toast.makeText(this, "購入に失敗しました: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Returns -1 for null or unknown ids, which the consume callback treats as "no amount to
     * store".
     */
    private int skuToAmount(String sku) {
        if (sku == null) return -1;
        switch (sku) {
            case "like_100": return 100;
            case "like_500": return 500;
            case "like_1000": return 1000;
            default: return -1;
        }
    }

    @Override protected void onDestroy() {
        // The connection is closed only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Reads the number currently typed in the field, not the saved one, and sends a fixed test
     * text without delivery callbacks; any exception from the send is shown as a toast.
     */
    private void sendTestSms() {
        String phone = inputSmsPhone.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(this, "先に電話番号を保存してください", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(phone, null, "【テスト】CrashDetect: この番号に通知を送信します。", null, null);
            Toast.makeText(this, "テストSMSを送信しました", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "送信に失敗しました: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
