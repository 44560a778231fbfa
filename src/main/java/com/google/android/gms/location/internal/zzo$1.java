/*
 * Builds a pending location-settings check: it stores the request and tag, and when run it casts
 * the client to zzj and passes both, plus itself, to that client. Statuses handed to b are wrapped
 * in a LocationSettingsResult.
 */
package com.google.android.gms.location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

class zzo$1 extends LocationServices.zza {
  LocationSettingsRequest settingsRequest;
  String tag;

  public zzo$1(zzo outer, GoogleApiClient googleApiClient, LocationSettingsRequest settingsRequest, String tag) {
    super(googleApiClient);
     this.settingsRequest = settingsRequest;
     this.tag = tag;
  }

  public LocationSettingsResult a(Status status) {
     return new LocationSettingsResult(status);
  }

  @Override
  protected void a(Api.zzb apiClient) throws RemoteException {
    // The cast assumes the client is a zzj; any other type throws ClassCastException here.
    this.a((zzj)apiClient);
  }

  protected void a(zzj locationClient) throws RemoteException {
     // This object itself goes in as the third argument next to the request and tag.
     locationClient.a(this.settingsRequest, this, this.tag);
  }

  @Override
  public Result b(Status status) {
     // Forwards to a so a LocationSettingsResult is returned for the given status.
     return a(status);
  }
}
