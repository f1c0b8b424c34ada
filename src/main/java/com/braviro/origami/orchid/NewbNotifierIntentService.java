/*
 * Handles one alarm intent at a time on the service's worker thread: it checks in with the server
 * named in the intent and, if messages are unread, shows a notification that opens GameActivity.
 */
package com.braviro.origami.orchid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Checks in with the server and, when messages wait, posts notification 1 that opens the game.
 */
public class NewbNotifierIntentService extends IntentService
{
	public static final String CHANNEL = "orchid";

	public NewbNotifierIntentService()
	{
		super("NewbNotifierIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Server, uid and game id all come from the alarm's extras, not from a running Game.
		JSONObject answer = Game.get(intent.getStringExtra("serveraddress") + "/checkin.jsp?uid="
			+ Game.encode(intent.getStringExtra("floweruid")) + "&gid=" + Game.encode(intent.getStringExtra("flowertype")));
		// A failed request counts as zero unread, so no notification is shown.
		int iUnread = answer == null ? 0 : answer.optInt("unread");
		if (iUnread > 0)
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The channel is created on every notice; creating one that already exists does not
			// duplicate it.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Orchid", NotificationManager.IMPORTANCE_DEFAULT));
			PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, GameActivity.class), 0);
			Notification notice = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.flower)
				.setContentTitle("Orchid").setContentText(iUnread + " new messages").setContentIntent(open)
				.setAutoCancel(true).build();
			// The fixed id 1 replaces any earlier notice instead of adding another.
			nm.notify(1, notice);
		}
	}
}
