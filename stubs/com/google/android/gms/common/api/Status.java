/* Stand-in for the Play services type of that name: the status code a call ended with. */
package com.google.android.gms.common.api;

/**
 * Does not implement Result here, unlike Play services' Status.
 */
public final class Status {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}
}
