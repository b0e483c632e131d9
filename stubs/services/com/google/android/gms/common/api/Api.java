// Stand-in for Google Play services' Api type, which is not served: a service that a
// GoogleApiClient can be asked to use.
package com.google.android.gms.common.api;

public final class Api {
}
