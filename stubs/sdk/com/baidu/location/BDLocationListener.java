/*
 * Stand-in for the location SDK's BDLocationListener (a location device, not rebuilt here).
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
