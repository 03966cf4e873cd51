package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.Device;

/**
 * Carries a device; nav names the sender and receiver.
 */
public class DeviceEvent {

    private String nav;
    private Device device;

    public DeviceEvent(String nav, Device device) {
        this.nav = nav;
        this.device = device;
    }

    public String getNav() {
        return nav;
    }

    public Device getDevice() {
        return device;
    }
}
