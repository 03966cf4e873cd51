/*
 * Bundles a nav string with one DeviceScan so both travel together as a single event object; both
 * fields are set in the constructor and can be replaced through setters.
 */
package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.DeviceScan;

public class DeviceScanEvent {
    private String nav;
    private DeviceScan deviceScan;

    public DeviceScanEvent(String nav, DeviceScan deviceScan) {
        this.nav = nav;
        this.deviceScan = deviceScan;
    }

    public String getNav() {
        return nav;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public DeviceScan getDeviceScan() {
        return deviceScan;
    }

    public void setDeviceScan(DeviceScan deviceScan) {
        this.deviceScan = deviceScan;
    }
}
