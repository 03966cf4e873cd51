/*
 * Describes a password tied to one Device that applies between startTime and endTime on the
 * weekdays marked in repeatArray. Fields are set in the constructor and replaceable by setters
 * without checks; nothing here compares startTime with endTime or checks the array's length.
 * toString prints the device, its home and one entry per weekday.
 */
package com.seltedor.i_lock.data.object;

public class PeriodicPassword {

    private String name;
    private String secretId;
    private Device targetDevice;
    private long timestamp;
    private String password;
    private long startTime;
    private long endTime;
    /**
     * Index 0 is Sunday through index 6 Saturday, as toString labels them; for example
     * {false,true,false,true,false,true,false} marks Monday, Wednesday and Friday.
     */
    private boolean[] repeatArray;

    public PeriodicPassword(String name, String secretId, Device targetDevice, long timestamp, String password, long startTime, long endTime, boolean[] repeatArray) {
        this.name = name;
        this.secretId = secretId;
        this.targetDevice = targetDevice;
        this.timestamp = timestamp;
        this.password = password;
        this.startTime = startTime;
        this.endTime = endTime;
        // The array is stored as the same reference, not copied, so later changes by the caller
        // show here; getRepeatArray returns that same array too.
        this.repeatArray = repeatArray;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean[] getRepeatArray() {
        return repeatArray;
    }

    public void setRepeatArray(boolean[] repeatArray) {
        this.repeatArray = repeatArray;
    }

    @Override
    public String toString() {
        // Reads repeatArray[0] to [6], so an array shorter than seven entries throws
        // ArrayIndexOutOfBoundsException, and a null targetDevice or home throws
        // NullPointerException.
        return "PeriodicPassword{" +
                "name='" + name + '\'' +
                ", secretId='" + secretId + '\'' +
                ", targetDevice.name=" + targetDevice.getName() +
                ", targetDevice.macAddress=" + targetDevice.getMacAddress() +
                ", targetDevice.home.name=" + targetDevice.getTargetHome().getName() +
                ", targetDevice.home.location=" + targetDevice.getTargetHome().getLocation() +
                ", targetDevice.home.timestamp=" + targetDevice.getTargetHome().getTimestamp() +
                ", targetDevice.timestamp=" + targetDevice.getTimestamp() +
                ", timestamp=" + timestamp +
                ", password='" + password + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", 週日="+repeatArray[0]+
                ", 週一="+repeatArray[1]+
                ", 週二="+repeatArray[2]+
                ", 週三="+repeatArray[3]+
                ", 週四="+repeatArray[4]+
                ", 週五="+repeatArray[5]+
                ", 週六="+repeatArray[6]+'}';
    }
}
