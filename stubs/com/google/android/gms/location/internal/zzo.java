/* Stand-in for the Play services class whose inner call zzo$1 is. */
package com.google.android.gms.location.internal;

class zzo {
}
