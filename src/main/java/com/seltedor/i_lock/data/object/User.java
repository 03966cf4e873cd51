/*
 * Names one user linked to a single Device, with a long timestamp; all three fields are set in the
 * constructor and replaceable by setters.
 */
package com.seltedor.i_lock.data.object;

public class User {

    private String name;
    /**
     * Held by reference, so changes to the Device show through every User that points to it.
     */
    private Device targetDevice;
    private long timestamp;

    public User(String name, Device targetDevice, long timestamp) {
        this.name = name;
        this.targetDevice = targetDevice;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Device getTargetDevice() {
        return targetDevice;
    }

    public void setTargetDevice(Device targetDevice) {
        this.targetDevice = targetDevice;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Needs targetDevice and its getTargetHome() to be non-null, as both are dereferenced to
        // print the device and home details.
        return "User{" +
                "name='" + name + '\'' +
                ", targetDevice.name=" + targetDevice.getName() +
                ", targetDevice.macAddress=" + targetDevice.getMacAddress() +
                ", targetDevice.home.name=" + targetDevice.getTargetHome().getName() +
                ", targetDevice.home.location=" + targetDevice.getTargetHome().getLocation() +
                ", targetDevice.home.timestamp=" + targetDevice.getTargetHome().getTimestamp() +
                ", targetDevice.timestamp=" + targetDevice.getTimestamp() +
                ", timestamp=" + timestamp +
                "}";
    }
}
