// Stand-in for the AMap SDK: place detail type (detail searches are never made).
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
