/* Stand-in for the Play services type of that name, with what zzo$1 uses. */
package com.google.android.gms.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class LocationServices {

	/** One call of the location API: run against a client, and turns a Status into its Result. */
	public abstract static class zza {
		public zza(GoogleApiClient client) {
		}

		protected abstract void a(Api.zzb client) throws RemoteException;

		public abstract Result b(Status status);
	}
}
