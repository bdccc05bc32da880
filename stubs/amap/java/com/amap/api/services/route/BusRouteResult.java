// Stand-in for the map SDK's class BusRouteResult.
package com.amap.api.services.route;

/**
 * Empty here; the SDK's result carries bus paths.
 */
public class BusRouteResult {
}
