/** Stand-in for the SponsorPay publisher SDK: hands back a plain offer-wall intent. */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SponsorPayPublisher {
	private static final String TAG = "SponsorPayPublisher";

	public static Intent getIntentForOfferWallActivity(Context context, String userId) {
		Log.i(TAG, "getIntentForOfferWallActivity userId=" + userId);
		return new Intent("com.sponsorpay.OFFER_WALL").putExtra("userId", userId);
	}
}
