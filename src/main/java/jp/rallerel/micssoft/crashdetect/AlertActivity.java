/*
 * Shows a lock-screen alert with a 30-second countdown and, unless the user taps OK first, starts
 * an emergency call and sends SMS messages to stored contacts. onCreate wakes and unlocks the
 * display, starts the timer and asks for the SMS, call and location permissions, and the timer's
 * onFinish calls proceedEmergency. Tapping OK finishes the activity, and onDestroy then cancels
 * the timer so nothing is sent. Phone numbers come from Prefs, and messages go out through
 * SmsHelper.
 */
package jp.rallerel.micssoft.crashdetect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AlertActivity extends AppCompatActivity {

    private static final int REQ_PERMISSIONS = 1001;
    /**
     * These are requested together, and hasAllPermissions needs every entry granted.
     * proceedEmergency checks each one again when it is used, so one denial disables only that
     * step.
     */
    private static final String[] REQUIRED_PERMS = new String[]{
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private CountDownTimer countdown;
    /**
     * Countdown length in seconds, which is also the first value shown before the first tick.
     */
    private int seconds = 30;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面ロック中でも前面表示
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            ApiCompat.setShowWhenLocked(this, true);
            ApiCompat.setTurnScreenOn(this, true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.activity_alert);
        final TextView txt = findViewById(R.id.txtTimer);
        Button btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> finish());

        txt.setText(String.valueOf(seconds));
        // The timer runs 30 × 1000 = 30,000 ms with a tick every second. onTick truncates, so
        // 29,600 ms left shows 29.
        countdown = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override public void onTick(long ms) {
                int sec = (int) (ms/1000L);
                txt.setText(String.valueOf(sec));
            }
            @Override public void onFinish() {
                proceedEmergency();
            }
        };
        // The timer starts before the permission request, so the countdown keeps running while the
        // permission dialog is open.
        countdown.start();
        requestMissingPermissions();
    }

    @Override protected void onDestroy() {
        // Cancelling here stops onFinish from firing once the screen is gone, which is how OK
        // prevents the emergency steps.
        if (countdown != null) countdown.cancel();
        super.onDestroy();
    }

    private boolean hasAllPermissions() {
        for (String p : REQUIRED_PERMS) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void requestMissingPermissions() {
        if (!hasAllPermissions()) {
            ApiCompat.requestPermissions(this, REQUIRED_PERMS, REQ_PERMISSIONS);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSIONS) {
            boolean denied = false;
            // Any single non-granted result triggers the warning. An empty result array, as when
            // the request is cancelled, shows nothing.
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) denied = true;
            if (denied) {
                Toast.makeText(this, "必要な権限が不足しています。緊急機能の一部が利用できません。", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void proceedEmergency() {


        // ダイアル
        String dial = Prefs.getDialNumber(this);
        // An empty number skips calling entirely. With CALL_PHONE granted the call is placed
        // directly; otherwise the dialer only opens with the number filled in for the user to
        // confirm.
        if (!dial.isEmpty()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dial)));
            } else {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dial)));
            }
        }

        // SMS（位置付き）
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient cli = LocationServices.getFusedLocationProviderClient(this);
            // Only success is handled, so a failed lookup sends no SMS. A null location still
            // sends the fallback text; without location permission nothing is looked up and the
            // location is null.
            Task<Location> lookup = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ? cli.getLastLocation() : Tasks.forResult(null);
            // This listener runs later, after finish() below has already been called on this
            // activity.
            lookup.addOnSuccessListener(loc -> {
                String locText = (loc != null)
                        ? ("https://maps.google.com/?q=" + loc.getLatitude() + "," + loc.getLongitude())
                        : "位置を取得できませんでした";



                String emergencyNumbers =Prefs.getEmergencyNumber(this); // 電話番号リスト

                if (emergencyNumbers == null || emergencyNumbers.trim().isEmpty()) {
                    Toast.makeText(this, "緊急連絡先が未設定です（設定→電話番号）", Toast.LENGTH_LONG).show();
                } else {
                    // カンマ区切りの場合に分割して各番号に送信する
                    String[] recipients = emergencyNumbers.split(",");
                    for (String number : recipients)
                        if (!number.isEmpty()) {
                            // Each recipient gets two separate messages: the fixed notice first,
                            // then the location text.
                            SmsHelper.sendSms(this, number, "強い衝撃を検知し応答がありません。");
                            SmsHelper.sendSms(this, number, locText);
                        }
                }
            });
        }

        // This runs right after the call intent and the location lookup are started, without
        // waiting for the SMS callback.
        finish();
    }

}
