/*
 * Checks zzo$1 against the zzj stub. Calling a(...) with a zzj must hand over the request, the
 * call itself as callback, and the tag given to the constructor, while b(status) must wrap that
 * same Status in a LocationSettingsResult. Any other Api.zzb must make a(...) throw
 * ClassCastException.
 */
package com.google.android.gms.location.internal;

import static org.junit.Assert.assertSame;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.junit.Test;

/** zzo$1, the location-settings call, run against the location client and against another. */
public class LocationSettingsCallTest {

	private final LocationSettingsRequest request = new LocationSettingsRequest();
	private final zzo$1 call = new zzo$1(new zzo(), new GoogleApiClient(), request, "tag");

	@Test
	public void handsTheLocationClientItsRequestAndWrapsEveryStatus() throws Exception {
		zzj client = new zzj();
		call.a((Api.zzb) client);
		assertSame(request, client.request);
		assertSame(call, client.callback);
		assertSame("tag", client.tag);
		// Code 8 is just a non-zero sample, and assertSame shows the Status is passed through, not
		// rebuilt.
		Status failed = new Status(8);
		assertSame(failed, ((LocationSettingsResult) call.b(failed)).getStatus());
	}

	@Test(expected = ClassCastException.class)
	public void anotherClientIsRefused() throws Exception {
		// An empty anonymous Api.zzb that is not a zzj, so the test passes only if the call casts
		// its client and throws.
		call.a(new Api.zzb() {
		});
	}
}
