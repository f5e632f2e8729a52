/*
 * Tests that an alarm aimed at AlarmManagerReceiver posts the app's notification. It schedules and
 * fires the alarm through Robolectric's shadow, then inspects what the NotificationManager shadow
 * holds.
 */
package com.bravirix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Sets an alarm for AlarmManagerReceiver as the engine does and lets it fire. */
    private void fireAlarm() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent intent = new Intent(app, AlarmManagerReceiver.class);
        // The time is only needed to schedule; firing the peeked alarm runs it at once, and idling
        // the main looper delivers the broadcast to the receiver.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000,
                PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        ShadowAlarmManager shadow = shadowOf(alarms);
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsTheAppsNotificationThatOpensTheApp() {
        fireAlarm();

        // The receiver posts under id 0, and the small icon is looked up by its drawable name. A
        // tap must open the engine's activity with arguments=notification, and the auto-cancel
        // flag clears the notification.
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Your move", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A game is waiting for you.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("small_icon", "drawable", app.getPackageName()),
                n.getSmallIcon().getResId());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertTrue("Android 12 refuses a mutable-by-default intent", shadowOf(n.contentIntent).isImmutable());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getStringExtra("arguments"));
    }

    @Test
    public void aSecondAlarmReplacesTheNotificationOnChannelZero() {
        fireAlarm();
        fireAlarm();

        // Both alarms post under the same id, so the second replaces the first and one
        // notification remains on channel 0, which must also have been created.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("0", shadowOf(notifications).getNotification(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("0"));
    }
}
