/** Stand-in for the Tapjoy SDK: no ads are served; each call is logged. */
package com.tapjoy;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect instance;
	private final Context context;

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "requestTapjoyConnect appId=" + appId);
		instance = new TapjoyConnect(context.getApplicationContext());
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		Log.i(TAG, "getTapjoyConnectInstance");
		return instance;
	}

	public void showOffers() {
		Log.i(TAG, "showOffers");
	}

	public void showFeaturedAppFullScreenAd() {
		Log.i(TAG, "showFeaturedAppFullScreenAd");
	}

	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
		Log.i(TAG, "getDisplayAd");
		TextView view = new TextView(context);
		view.setText("Ad");
		view.setTextColor(0xFFFFFFFF);
		view.setBackgroundColor(0xFF1A237E);
		// Answers at once with a fixed view and never fails; the real SDK first fetches the ad
		// from Tapjoy's servers.
		notifier.getDisplayAdResponse(view);
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
		Log.i(TAG, "getFeaturedApp");
		notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
	}
}
