/** Stand-in for the Flurry analytics SDK: events are logged, not sent. */
package com.flurry.android;

import android.util.Log;
import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onEvent(String event, Map<String, String> params) {
		Log.i(TAG, "onEvent " + event + " " + params);
	}
}
