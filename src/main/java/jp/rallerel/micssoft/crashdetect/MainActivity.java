/*
 * Front screen that starts and stops CrashDetectionService and links to settings and a disclaimer.
 * On creation, if the overlay permission is missing, it offers the system settings screen for it,
 * then checks runtime permissions and starts the service. When some are missing, it requests them
 * first and starts the service from the result callback whether or not they were granted; only the
 * status text changes. The stop button ends the service through stopService.
 */
package jp.rallerel.micssoft.crashdetect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Button btnStart, btnStop;
    private TextView txtStatus;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The callback checks the permissions again instead of reading
     * result, and in the missing case the warning replaces the status text that startCrashService
     * just set.
     */
    private final ActivityResultLauncher<String[]> requestPerms =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (hasAllRequiredPermissions()) {
                    startCrashService();
                } else {
                    startCrashService();
                    txtStatus.setText("権限が不足しています。");
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);





        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked each time this screen is created while the permission is missing. Cancelling
            // leaves the rest of onCreate unaffected.
            if (!Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this)
                        .setTitle("「他のアプリの上に表示」の許可が必要です")
                        .setMessage("緊急時に画面ロック中でも警告画面を表示するために、この権限を許可してください。")
                        .setPositiveButton("設定画面へ", (d,w) -> {
                            startActivity(new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }

        }


        btnStart = findViewById(R.id.btnStart);
        btnStop  = findViewById(R.id.btnStop);
        txtStatus= findViewById(R.id.txtStatus);

        btnStart.setOnClickListener(v -> ensurePermissionsAndStart());
        btnStop.setOnClickListener(v -> stopCrashService());

        Button btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        Button btnDisclaimer = findViewById(R.id.btnDisclaimer);
        btnDisclaimer.setOnClickListener(v -> showDisclaimerDialog());

        // Runs on every creation, so each opening of this screen starts monitoring or first
        // requests permissions.
        ensurePermissionsAndStart();
    }

    private boolean hasAllRequiredPermissions() {
        // Before API 23, permissions are granted at install, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Activity recognition is a runtime permission only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            perms.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        // The notification permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void ensurePermissionsAndStart() {
        if (hasAllRequiredPermissions()) {
            startCrashService();
            return;
        }
        // This list differs from the checked one: SEND_SMS is requested but not required by the
        // check, and ACTIVITY_RECOGNITION is requested on every version.
        List<String> needs = new ArrayList<>();
        needs.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needs.add(Manifest.permission.ACTIVITY_RECOGNITION);
        needs.add(Manifest.permission.SEND_SMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needs.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        requestPerms.launch(needs.toArray(new String[0]));
    }

    private void startCrashService() {
        Intent intent = new Intent(this, CrashDetectionService.class);
        // startForegroundService obliges the service to call startForeground promptly, which
        // CrashDetectionService does at the start of onCreate.
        ContextCompat.startForegroundService(this, intent);
        txtStatus.setText("監視中");
    }

    private void stopCrashService() {
        Intent intent = new Intent(this, CrashDetectionService.class);
        // stopService leads to the service's onDestroy, which unregisters the sensor and drops
        // pending checks.
        stopService(intent);
        txtStatus.setText("停止中");
    }

    private void showDisclaimerDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.disclaimer_title))
                .setMessage(getString(R.string.disclaimer_text))
                .setPositiveButton("OK", (d,w) -> d.dismiss())
                .show();
    }
}
