/*
 * Checks only installation; Play services also reports outdated or disabled versions.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for Play services' GoogleApiAvailability: available when com.google.android.gms is installed. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
