/*
 * Follows the background notice path end to end. Leaving the game with BACK schedules an alarm,
 * and the alarm's intent, passed through AlarmReceiver, starts NewbNotifierIntentService with the
 * player's uid. The service checks in with FlowerServer and posts notification 1 only when a
 * message is unread. Relaunching the game stops the service, removes the notice and cancels the
 * alarm.
 */
package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends GameTestBase {
	@Test
	public void theAlarmChecksInNotifiesOfUnreadMessagesAndOpeningTheGameClearsIt() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		launch();
		key(KeyEvent.KEYCODE_BACK);
		// Destroyed first so the service runs with no activity around, as it does after the player
		// leaves.
		controller.pause().stop().destroy();
		// The alarm's PendingIntent is unwrapped to the intent it would broadcast.
		Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();

		// Built through Robolectric so that onHandleIntent can be called directly on the test
		// thread.
		NewbNotifierIntentService service = Robolectric.buildService(NewbNotifierIntentService.class).create().get();
		new AlarmReceiver().onReceive(app, alarm);
		// Robolectric records started services without running them, so the test takes the
		// recorded intent and hands it to the service itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NewbNotifierIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals(UID, started.getStringExtra("floweruid"));
		service.onHandleIntent(started);
		// checkin.jsp counts zero unread messages, so nothing is posted.
		assertNull("nothing unread, no notice", notices.getNotification(1));
		server.message(UID, "Bob", "hi");
		// The same intent again after a new message, so unread is now 1.
		service.onHandleIntent(started);
		assertNotNull(notices.getNotification(1));

		launch();
		assertEquals(NewbNotifierIntentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(notices.getNotification(1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
