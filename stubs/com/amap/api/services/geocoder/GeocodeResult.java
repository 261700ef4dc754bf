// Stand-in for the AMap SDK: forward geocoding result type (forward geocoding is never asked for).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
