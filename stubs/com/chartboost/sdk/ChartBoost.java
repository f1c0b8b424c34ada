/** Stand-in for the ChartBoost SDK: no ads are shown; each call is logged. */
package com.chartboost.sdk;

import android.util.Log;

public class ChartBoost {
	private static final String TAG = "ChartBoost";
	private static final ChartBoost instance = new ChartBoost();

	private ChartBoost() {
	}

	public static ChartBoost getSharedChartBoost() {
		Log.i(TAG, "getSharedChartBoost");
		return instance;
	}

	public void loadMoreApps() {
		Log.i(TAG, "loadMoreApps");
	}

	public void loadInterstitial() {
		Log.i(TAG, "loadInterstitial");
	}
}
