/*
 * Sends one SMS and reports the outcome with a toast.
 */
package jp.rallerel.micssoft.crashdetect;

import android.content.Context;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsHelper {

    // 指定した番号にSMSを送信
    public static void sendSms(Context ctx, String phone, String message) {
        // An empty number only shows a toast; phone must be non-null since isEmpty is called on
        // it.
        if (phone.isEmpty()) {
            Toast.makeText(ctx, "SMS送信先の電話番号を登録してください", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            SmsManager sms = SmsManager.getDefault();
            // With no sent or delivery intents, success means only that the send call returned.
            sms.sendTextMessage(phone, null, message, null, null);
            Toast.makeText(ctx, "SMSを送信しました", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(ctx, "送信に失敗しました: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
