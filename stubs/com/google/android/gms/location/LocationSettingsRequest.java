/* Stand-in for the Play services type of that name: the location settings to check. */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
}
