/** Stand-in for the PocketChange SDK: no shop, no rewards; each call is logged. */
package com.pocketchange.android;

import android.content.Intent;
import android.util.Log;

public class PocketChange {
	private static final String TAG = "PocketChange";

	public static void openShop() {
		Log.i(TAG, "openShop");
	}

	public static Intent getDisplayRewardIntent() {
		Log.i(TAG, "getDisplayRewardIntent: no reward");
		return null;
	}
}
