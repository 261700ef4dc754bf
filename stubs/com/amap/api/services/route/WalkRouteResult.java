// Stand-in for the AMap SDK: walking route result type (route searches are never started).
package com.amap.api.services.route;

public class WalkRouteResult {
}
