/*
 * Immutable record of a password for one device: name, secretId, target device, timestamp,
 * password text, a startTime to endTime window and a times count. Each field is set once in the
 * constructor and only read afterwards. Nothing here checks the values, so an endTime before
 * startTime or a zero count passes through unchanged.
 */
package com.seltedor.i_lock.data.object;

/**
 * A password valid between startTime and endTime for a number of uses.
 */
public class OneTimePassword {

    private String name;
    private String secretId;
    private Device targetDevice;
    private long timestamp;
    private String password;
    private long startTime;
    private long endTime;
    /**
     * Stored as given; nothing in this class lowers it when the password is used.
     */
    private int times;

    public OneTimePassword(String name, String secretId, Device targetDevice, long timestamp, String password, long startTime, long endTime, int times) {
        this.name = name;
        this.secretId = secretId;
        this.targetDevice = targetDevice;
        this.timestamp = timestamp;
        this.password = password;
        this.startTime = startTime;
        this.endTime = endTime;
        this.times = times;
    }

    public String getName() {
        return name;
    }

    public String getSecretId() {
        return secretId;
    }

    public Device getTargetDevice() {
        return targetDevice;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPassword() {
        return password;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getTimes() {
        return times;
    }
}
