/** Stand-in for the Tapjoy SDK's featured-app record: carries nothing. */
package com.tapjoy;

public class TapjoyFeaturedAppObject {
	// Empty: the stand-in has no featured app to describe.
}
