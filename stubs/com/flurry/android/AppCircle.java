/** Stand-in for Flurry's AppCircle: no catalog is shown; each call is logged. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class AppCircle {
	private static final String TAG = "AppCircle";

	public void openCatalog(Context context, String hook) {
		Log.i(TAG, "openCatalog hook=" + hook);
	}
}
