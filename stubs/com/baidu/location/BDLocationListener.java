/* Stand-in for the Baidu location SDK (not served by a registry): the listener LocationClient hands each fix to. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
