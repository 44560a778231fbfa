/*
 * Stand-in for the Play services location client. Its a(request, callback, tag) stands for
 * sending the request to the Play services location service, which this machine lacks: it keeps
 * what it was sent.
 */
package com.google.android.gms.location.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

public class zzj implements Api.zzb {
	LocationSettingsRequest request;
	LocationServices.zza callback;
	String tag;

	public void a(LocationSettingsRequest request, LocationServices.zza callback, String tag) {
		this.request = request;
		this.callback = callback;
		this.tag = tag;
	}
}
