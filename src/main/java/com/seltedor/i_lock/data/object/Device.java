package com.seltedor.i_lock.data.object;

/**
 * A lock bound to one home; its timestamp is the key that users and secrets of the lock store.
 */
public class Device {

    private String name;
    private String macAddress;
    private Home targetHome;
    private long timestamp;

    public Device(String name, String macAddress, Home targetHome, long timestamp) {
        this.name = name;
        this.macAddress = macAddress;
        this.targetHome = targetHome;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Home getTargetHome() {
        return targetHome;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
