/*
 * Stores the app's settings in one private SharedPreferences file. These are the emergency SMS
 * numbers, a dial number, the impact threshold in G, the delay before the stillness check, and an
 * int saved under the like-amount key. Setters write with apply(), which updates the in-memory
 * values at once and saves to disk in the background. Getters fall back to the defaults below when
 * a key is absent.
 */
package jp.rallerel.micssoft.crashdetect;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static final String PREFS = "crash_prefs";

    // キー
    private static final String KEY_LIKE_AMOUNT = "like_amount_jpy";
    private static final String KEY_EMERGENCY_NUMBER = "emergency_number";
    private static final String KEY_DIAL_NUMBER = "dial_number";

    // 検知感度・静止待機
    private static final String KEY_IMPACT_G = "impact_threshold_g";
    private static final String KEY_STILLNESS_MS = "stillness_delay_ms";

    // ▼ デフォルト値の定義▼
    public static final int DEFAULT_LIKE_AMOUNT = 500;
    public static final String DEFAULT_DIAL_NUMBER = "";   // 電話アプリ表示は任意。空でも可
    public static final float DEFAULT_IMPACT_G = 5.0f;     // 検知感度（G）
    public static final long DEFAULT_STILLNESS_MS = 20000L;// 静止待機（ms）

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setLikeAmount(Context c, int amount) {
        sp(c).edit().putInt(KEY_LIKE_AMOUNT, amount).apply();
    }
    public static int getLikeAmount(Context c) {
        return sp(c).getInt(KEY_LIKE_AMOUNT, DEFAULT_LIKE_AMOUNT);
    }

    // 緊急通報
    public static void setEmergencyNumber(Context c, String number) {
        // Null is stored as empty text, and other values are trimmed only at the ends. Commas
        // inside are kept for AlertActivity to split.
        sp(c).edit().putString(KEY_EMERGENCY_NUMBER, number == null ? "" : number.trim()).apply();
    }
    public static String getEmergencyNumber(Context c) {
        return sp(c).getString(KEY_EMERGENCY_NUMBER, "");
    }

    public static void setDialNumber(Context c, String number) {
        sp(c).edit().putString(KEY_DIAL_NUMBER, number == null ? "" : number.trim()).apply();
    }
    public static String getDialNumber(Context c) {
        String n = sp(c).getString(KEY_DIAL_NUMBER, DEFAULT_DIAL_NUMBER);
        // A blank or whitespace-only value reads back as the empty default, which AlertActivity
        // treats as no number to call.
        return (n == null || n.trim().isEmpty()) ? DEFAULT_DIAL_NUMBER : n.trim();
    }

    // 値の永続保存（デフォルトをフォールバックにして、確実に値を持つ）
    public static void setImpactG(Context c, float valueG) {
        // The value is stored without a range check, and the service compares each sample with it
        // using >=.
        sp(c).edit().putFloat(KEY_IMPACT_G, valueG).apply();
    }
    public static float getImpactG(Context c) {
        return sp(c).getFloat(KEY_IMPACT_G, DEFAULT_IMPACT_G);
    }

    public static void setStillnessDelayMs(Context c, long valueMs) {
        sp(c).edit().putLong(KEY_STILLNESS_MS, valueMs).apply();
    }
    public static long getStillnessDelayMs(Context c) {
        // Default 20,000 ms. CrashDetectionService reads this once when created and uses it as the
        // postDelayed delay for the stillness check.
        return sp(c).getLong(KEY_STILLNESS_MS, DEFAULT_STILLNESS_MS);
    }
}
