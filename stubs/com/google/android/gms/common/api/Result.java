/* Stand-in for the Play services type of that name: the outcome of a call. */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
