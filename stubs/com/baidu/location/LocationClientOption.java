/* Stand-in for the Baidu location SDK (not served by a registry): the options LocationClient reads. */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    int scanSpan;
    boolean openGps;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    /** Milliseconds between fixes; below 1000 means one fix only. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        // this stand-in resolves no addresses
    }

    public void setNeedDeviceDirect(boolean needDirection) {
        // the platform fix carries the bearing already
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
