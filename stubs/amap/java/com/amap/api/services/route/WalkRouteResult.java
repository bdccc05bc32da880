// Stand-in for the map SDK's class WalkRouteResult.
package com.amap.api.services.route;

/**
 * Empty here; the SDK's result carries walking paths.
 */
public class WalkRouteResult {
}
