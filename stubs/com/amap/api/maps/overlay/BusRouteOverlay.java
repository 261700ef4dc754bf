// Stand-in for the AMap SDK: bus route overlay type (the app only declares a field of it).
package com.amap.api.maps.overlay;

public class BusRouteOverlay {
}
