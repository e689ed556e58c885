// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {

    /** A system service that an added API works through is missing. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
