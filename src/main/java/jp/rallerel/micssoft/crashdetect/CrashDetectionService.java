/*
 * Runs as a foreground service that watches the accelerometer for a hard impact followed by
 * movement. Each sensor event removes an estimated gravity component, converts the remaining
 * magnitude to G and keeps the last 60 s of values in a queue. A value at or above the configured
 * threshold schedules evaluateStillness on the main-thread handler after the configured delay.
 * That method measures the spread of the samples taken since the impact and, if they are not
 * still, posts a full-screen notification that opens AlertActivity. While a check is pending, the
 * inStillnessCheck flag makes new impacts wait.
 */
package jp.rallerel.micssoft.crashdetect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class CrashDetectionService extends Service implements SensorEventListener {

    private Sensor accel;
    private PowerManager.WakeLock wakeLock;
    private float impactThresholdG;      // 設定可能：いわゆる 5G など（端末や条件で調整）
    private static final double STILLNESS_SD_THRESHOLD_G = 0.08;      // 加速度変動の標準偏差がこれ未満なら“静止”とみなす [G]
    private long stillnessDelayMs;     // 衝撃後に静止判定を評価するまでの待機時間（例: 20秒）

    private static final float G_CONST = 9.80665f;
    private static final long STILLNESS_CHECK_DELAY_MS = 10_000L;

    /**
     * Timeout for the partial wake lock taken at an impact, so the CPU stays awake while the
     * delayed check is pending. With the default 20,000 ms delay, both spans are equal.
     */
    private static final long WAKELOCK_HOLD_MS = 20_000L;
    private static final int NOTIF_ID = 1;
    private static final String ALERT_CHANNEL_ID = "crash_alert_channel_v2";
    /**
     * The id is fixed, so a second alert replaces the first notification instead of adding
     * another.
     */
    private static final int ALERT_NOTIF_ID = 99;
    private static final float  IMPACT_THRESHOLD_G = 5.0f;

    // 直近60秒の加速度Gサンプルを保持
    private static class Pair {
        final long ts; final float aG; // ts: ms, aG: 加速度G(重力除去後のベクトル大きさ[G])
        Pair(long t, float g) { ts=t; aG=g; }
    }
    /**
     * Only the main thread uses this queue. Sensor events arrive on the main looper by default,
     * and evaluateStillness is posted to the same looper.
     */
    private ArrayDeque<Pair> window = new ArrayDeque<>();

    /**
     * Stays true from an impact until its check runs. While it is set, further impacts neither
     * reset impactTimestamp nor schedule another check.
     */
    private boolean inStillnessCheck = false;
    private long impactTimestamp = 0L;

    private SensorManager sensorManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 低域通過で重力を推定（重力要素を取り除くためのフィルタ）
    private float alpha = 0.90f; // 平滑係数
    /**
     * The estimate starts at zero, so the first events read almost all of gravity as motion. With
     * 9.8 m/s² at rest, the first estimate is 0.98 and the remaining 8.8 m/s² is about 0.9 G,
     * below the 5 G default. The gap shrinks by a factor of 0.9 per event and falls under 10%
     * after about 22 events.
     */
    private float[] gravity = new float[]{0,0,0};

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. All setup happens in
        // onCreate, so the intent is not used.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ----------------------------------
        // Foreground 通知の作成（安全版）
        // ----------------------------------
        try {
            // Going foreground comes first, because the service is started with
            // startForegroundService and must call startForeground soon after. A SecurityException
            // ends the service before any sensor work.
            Notification n = buildNotification("監視中");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10以降 → foregroundServiceType 明示
                ApiCompat.startForeground(
                        this,
                        NOTIF_ID,
                        n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                );
            } else {
                // 旧バージョン用
                startForeground(NOTIF_ID, n);
            }
        } catch (SecurityException se) {
            // パーミッション不足で SecurityException が発生するケース
            se.printStackTrace();
            stopSelf();   // サービスを即停止
            return;       // 以後の処理を行わない
        }

        // ----------------------------------
// Device Protected Storage 未アンロック検知（Android 7.0以上）
// ----------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            // The service stops before reading preferences, because credential-protected storage,
            // which default SharedPreferences use, is not available until the user unlocks.
            if (um != null && !um.isUserUnlocked()) {
                // 未アンロック状態では SensorManager や通知関連が制限される可能性がある
                Log.d("CrashDetectionService", "Locked -> stopSelf()");
                stopSelf();   // とりあえず安全のため停止
                return;
            }
        }
        // ----------------------------------

        // wakelock 作成（取得は必要時のみ、参照カウント無効）
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CrashDetect:stillness");
            // The lock is not reference counted, so one release frees it however many times
            // acquire ran.
            wakeLock.setReferenceCounted(false);
        }

        // Both settings are read only here, so changes saved later take effect only when the
        // service is created again.
        impactThresholdG = Prefs.getImpactG(this);
        stillnessDelayMs = Prefs.getStillnessDelayMs(this);

        // 加速度センサ登録
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // 加速度センサ（重力を含む加速度）
        if (sensorManager != null) {
            // Prefers the wake-up variant, which can wake the CPU to deliver events, and falls
            // back to the ordinary sensor when the device has none.
            accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
            if (accel == null) {

                accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (accel != null) {
                // 高頻度サンプリングが拒否された場合は周期を落として再登録
                try {
                    // The third argument is the sampling period and the fourth the maximum report
                    // latency; 0 means events arrive without batching. The fallbacks ask for
                    // 10,000 µs and 20,000 µs, that is 100 Hz and 50 Hz.
                    sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST, 0);
                    sensorsRegistered = true;
                } catch (SecurityException se1) {
                    try {
                        sensorManager.registerListener(this, accel, 10_000, 0);
                        sensorsRegistered = true;
                    } catch (SecurityException se2) {
                        sensorManager.registerListener(this, accel, 20_000, 0);
                        sensorsRegistered = true;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // at end of service (onDestroy) release if held
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignore) {}
        // A pending stillness check must not post an alert after monitoring stopped.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

        // センサ登録解除
        try {
            // sensorsRegistered stays false when onCreate returned early, so unregistering is
            // skipped in that case.
            if (sensorsRegistered && sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sensorsRegistered = false;
            sensorManager = null;
            accel = null;
            // Removes the ongoing notification as well as leaving the foreground state.
            try { stopForeground(true); } catch (Exception ignore) {}
        }
    }

    private boolean sensorsRegistered = false;
    private Notification buildNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call, and its id must match the one given to the
            // builder below.
            NotificationChannel ch = ApiCompat.createNotificationChannel("crash_detect_channel","Crash Detection", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Intent i = new Intent(this, MainActivity.class);
        // Tapping the ongoing notification opens MainActivity. FLAG_IMMUTABLE keeps whoever fires
        // the PendingIntent from filling in the intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "crash_detect_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("事故検出")
                .setContentText(text)
                .setContentIntent(pi)
                .build();
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter: each event moves the estimate 10% toward the raw reading (alpha
            // 0.9). Slow changes such as tilt are followed, while short jolts mostly are not.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * e.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * e.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * e.values[2];

            // 推定した重力成分を差し引いて線形加速度を求める
            float lx = e.values[0] - gravity[0];
            float ly = e.values[1] - gravity[1];
            float lz = e.values[2] - gravity[2];

            // This magnitude does not depend on orientation. Dividing by standard gravity turns,
            // for example, 49 m/s² into 5.0 G.
            float aMag = (float) Math.sqrt(lx*lx + ly*ly + lz*lz); // [m/s^2]
            float aG = aMag / G_CONST;

            long now = SystemClock.elapsedRealtime();
            window.addLast(new Pair(now, aG));
            // 60秒より古いサンプルを捨てる
            while (!window.isEmpty() && (now - window.getFirst().ts) > 60_000) window.removeFirst(); //直近一分の取得
            // The comparison uses >=, so an event exactly at the threshold counts as an impact.
            if (!inStillnessCheck && aG >= impactThresholdG) {
                // 一時的に wakelock を少しの間保持して端末を覚醒させる（画面はオンにしない）
                acquireWakelockTemporarily();   // 画面が暗い中でも処理が動く
                inStillnessCheck = true;
                impactTimestamp = now;               //強い衝撃検出時の検知
                // The delay comes from Prefs, 20,000 ms by default. As long as it stays under 60
                // s, the window still holds every sample since the impact when the check runs.
                handler.postDelayed(this::evaluateStillness, stillnessDelayMs);
            }
        }
    }

    private void evaluateStillness() {
        // 衝撃以降に取ったサンプルの標準偏差で静止しているかを判定
        List<Float> samples = new ArrayList<>();
        for (Pair p : window) {
            // The impact sample itself has ts equal to impactTimestamp, so it is included.
            if (p.ts >= impactTimestamp) samples.add(p.aG);
        }
        // This happens only when the samples were trimmed away, that is with a delay above 60 s.
        // The flag is cleared so later impacts can trigger again.
        if (samples.isEmpty()) { inStillnessCheck = false; return; }
        double mean = 0;
        for (float v : samples) mean += v;
        mean /= samples.size();
        double var = 0;
        for (float v : samples) { double d = v - mean; var += d*d; }
        var /= samples.size();
        // Population standard deviation: 0.0, 0.1 and 0.2 G give mean 0.1, variance 0.02/3 ≈
        // 0.0067 and sd ≈ 0.082, which is not below 0.08. Because the impact sample is included,
        // one 5 G value among N zero values gives sd = 5·√(N−1)/N ≈ 5/√N. That drops under 0.08
        // only when N exceeds about 3,900, so the outcome depends on how many samples the sensor
        // delivers during the delay.
        double sd = Math.sqrt(var);

        boolean isStill = sd < STILLNESS_SD_THRESHOLD_G; //変化が無い場合
        Log.d("TAG", "isStill" + isStill);

        // A spread at or above the threshold is treated as an accident and raises the alert; a
        // smaller one ends the check quietly. Both paths clear the flag.
        if (!isStill) {
            // 事故の可能性 -> 起動...
            launchAlert();
            inStillnessCheck = false;
        } else {
            // 静止 → 突発の振動とみなす

            inStillnessCheck = false;
        }
    }




    /**
     * Only posts a notification on the high-importance channel created here. The system uses its
     * full-screen intent to open AlertActivity directly, for example while the device is locked.
     */
    private void launchAlert() { //UIの立ち上げ、通知の作成
        // チャネル（Android O+）
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ApiCompat.createNotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Crash Alert",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("衝撃検知時の緊急アラート");
            ch.enableVibration(true);
            ch.enableLights(true);
            nm.createNotificationChannel(ch);
        }

        // フルスクリーン PendingIntent（BAL対策：setFullScreenIntent を使う）
        Intent alertIntent = new Intent(this, AlertActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert.
        // CLEAR_TOP clears anything above an existing AlertActivity in its task.
        PendingIntent fullScreenPI = PendingIntent.getActivity(
                this, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 通知を組み立て（フルスクリーンを設定）
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle("強い衝撃を検知しました")
                        .setContentText("応答がない場合は自動で通報します")
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setFullScreenIntent(fullScreenPI, true);

        // ここで notify（サービスからのみ呼ぶ。バックグラウンドでも安全に動く）
        if (nm != null) {
            nm.notify(ALERT_NOTIF_ID, b.build());
        }
    }


    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void acquireWakelockTemporarily() {
        try {
            if (wakeLock == null) return;
            // An already held lock is not extended, so its 20,000 ms timeout counts from the
            // impact that first took it.
            if (!wakeLock.isHeld()) {
                // acquire briefly; use PARTIAL_WAKE_LOCK so screen stays off
                wakeLock.acquire(WAKELOCK_HOLD_MS);
            }
        } catch (Exception ignore) { /* ignore */ }
    }
}
