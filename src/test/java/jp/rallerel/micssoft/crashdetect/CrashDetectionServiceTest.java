/*
 * Robolectric tests for CrashDetectionService that push synthetic accelerometer events through the
 * shadow SensorManager and advance the main looper's clock. They check that creation runs the
 * service in the foreground and registers a listener until destroy, that an impact over the
 * threshold followed by changing readings through the stillness delay posts the full-screen alert,
 * and that stillness after the impact posts nothing.
 */
package jp.rallerel.micssoft.crashdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CrashDetectionServiceTest {

    /**
     * Readings come 5 ms apart, so impactThen feeds DEFAULT_STILLNESS_MS / 5 of them after the
     * impact.
     */
    private static final long STEP_MS = 5;

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accel;

    @Before
    public void addAccelerometer() {
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // This accelerometer has no wake-up flag; the foreground test adds a wake-up one beside it
        // and expects only that one to be used.
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
    }

    private void feed(float x) {
        // The event reaches every listener registered for accel; only x is set, the other axes
        // stay 0.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{x, 0, 0}).build());
    }

    /** An impact of x m/s², then readings every 5 ms for the 20 s default delay. */
    private void impactThen(float x, boolean varying) {
        feed(x);
        for (int i = 0; i < Prefs.DEFAULT_STILLNESS_MS / STEP_MS; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            // Varying readings cycle through 0 to 9 (i = 13 gives 3); otherwise every reading is
            // 0.
            feed(varying ? i % 10 : 0);
        }
    }

    private Notification alert() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 99 is the id the alert is posted under; null means no alert was posted.
        return shadowOf(nm).getNotification(99);
    }

    @Test
    public void created_runsInForegroundAndListens_untilDestroyed() {
        Sensor wakeUp = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(wakeUp).setWakeUpFlag(true);
        sensors.addSensor(wakeUp);

        ServiceController<CrashDetectionService> controller =
                Robolectric.buildService(CrashDetectionService.class).create();
        CrashDetectionService service = controller.get();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("crash_detect_channel", n.getChannelId());
        assertEquals("監視中", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With a wake-up accelerometer present the service listens to it and not to the plain one.
        assertTrue(sensors.hasListener(service, wakeUp));
        assertFalse(sensors.hasListener(service, accel));

        controller.destroy();
        assertFalse(sensors.hasListener(service));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void impactThenMovement_postsFullScreenAlert() {
        Prefs.setImpactG(app, 2f);
        // With the threshold at 2 the 25 m/s² impact counts, while
        // readingBelowDefaultG_schedulesNothing shows the same reading under the default threshold
        // starts nothing.
        Robolectric.setupService(CrashDetectionService.class);

        impactThen(25, true);

        Notification n = alert();
        assertEquals("crash_alert_channel_v2", n.getChannelId());
        assertEquals(AlertActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void impactThenStillness_postsNoAlert() {
        Prefs.setImpactG(app, 2f);
        Robolectric.setupService(CrashDetectionService.class);

        impactThen(25, false);

        assertNull(alert());
    }

    @Test
    public void readingBelowDefaultG_schedulesNothing() {
        Robolectric.setupService(CrashDetectionService.class);

        feed(25);

        // A zero next-task time means nothing is queued on the main looper, so the reading started
        // no stillness timer.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
