// Stand-in for Google Play services' Api: an API a GoogleApiClient is built with, named by the
// Android system service that it works through here.
package com.google.android.gms.common.api;

public final class Api {

    final String systemService;

    public Api(String systemService) {
        this.systemService = systemService;
    }
}
