/*
 * Stand-in for the ad SDK's mediator: there is no ad network here, so no ad is ever due and
 * none is shown.
 */
package com.xads;

import android.app.Activity;
import android.content.Context;

public class AdMediator {

	public static boolean shouldShowAd(Context context) {
		return false;
	}

	public static void startWaterfall(Activity activity) {
	}
}
