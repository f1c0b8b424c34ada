/** Stand-in for the in-app billing service: every purchase answers unpaid. */
package com.braviro.origami.orchid;

import android.content.Context;
import android.util.Log;

public class BillingService {
	private static final String TAG = "BillingService";

	public BillingService(Context context) {
		Log.i(TAG, "BillingService created");
	}

	public boolean requestPurchase(String productId, String payload) {
		Log.i(TAG, "requestPurchase productId=" + productId + " payload=" + payload + ": not bought");
		return false;
	}
}
