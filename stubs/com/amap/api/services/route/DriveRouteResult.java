// Stand-in for the AMap SDK: driving route result type (route searches are never started).
package com.amap.api.services.route;

public class DriveRouteResult {
}
