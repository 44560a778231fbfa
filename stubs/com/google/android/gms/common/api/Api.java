/* Stand-in for the Play services type of that name, with what zzo$1 uses. */
package com.google.android.gms.common.api;

public final class Api {

	/** A connected client of one Play services API. */
	public interface zzb {
	}
}
