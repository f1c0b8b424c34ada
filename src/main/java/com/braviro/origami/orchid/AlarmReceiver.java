/*
 * Relays each alarm broadcast to NewbNotifierIntentService, carrying over every extra that the
 * alarm intent holds.
 */
package com.braviro.origami.orchid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Set by Back on the main screen: every 15 minutes it starts the check-in service with the
 * alarm's extras (flowertype, floweruid, serveraddress).
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(context, NewbNotifierIntentService.class);
		// Copies all the alarm's extras, so the service reads the same keys the alarm was given.
		service.putExtras(intent);
		context.startService(service);
	}
}
