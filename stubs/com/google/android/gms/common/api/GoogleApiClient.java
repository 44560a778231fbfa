/* Stand-in for the Play services type of that name: the client a call is made through. */
package com.google.android.gms.common.api;

/**
 * Concrete and empty here, while in Play services this class is abstract.
 */
public class GoogleApiClient {
}
