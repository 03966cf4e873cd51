/*
 * Describes one stored credential: its name, a secretId, the User and Device it belongs to, a
 * secretType string, a timestamp and the password text. Every field is set in the constructor and
 * replaceable by setters with no checks, and the User and Device are held by reference. toString
 * walks from the secret to its user, its device and that device's home to print one line.
 */
package com.seltedor.i_lock.data.object;

public class LockSecret {

    private String name;
    private String secretId;
    private User targetUser;
    private Device targetDevice;
    /**
     * Free-form string; no set of allowed values is enforced here.
     */
    private String secretType;
    /**
     * A long stored as given, in whatever unit the caller passes.
     */
    private long timestamp;
    private String password;

    public LockSecret(String name, String secretId, User targetUser, Device targetDevice, String secretType, long timestamp, String password) {
        this.name = name;
        this.secretId = secretId;
        this.targetUser = targetUser;
        this.targetDevice = targetDevice;
        this.secretType = secretType;
        this.timestamp = timestamp;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(User targetUser) {
        this.targetUser = targetUser;
    }

    public Device getTargetDevice() {
        return targetDevice;
    }

    public void setTargetDevice(Device targetDevice) {
        this.targetDevice = targetDevice;
    }

    public String getSecretType() {
        return secretType;
    }

    public void setSecretType(String secretType) {
        this.secretType = secretType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Needs targetUser, targetDevice and targetDevice.getTargetHome() to be non-null, since
        // each is dereferenced; a null in any of them throws NullPointerException. The password is
        // printed as it is stored.
        return "LockSecret{" +
                "name='" + name + '\'' +
                ", secretId='" + secretId + '\'' +
                ", targetUser.name=" + targetUser.getName() +
                ", targetUser.timestamp=" + targetUser.getTimestamp() +
                ", targetDevice.name=" + targetDevice.getName() +
                ", targetDevice.macAddress=" + targetDevice.getMacAddress() +
                ", targetDevice.home.name=" + targetDevice.getTargetHome().getName() +
                ", targetDevice.home.location=" + targetDevice.getTargetHome().getLocation() +
                ", targetDevice.home.timestamp=" + targetDevice.getTargetHome().getTimestamp() +
                ", targetDevice.timestamp=" + targetDevice.getTimestamp() +
                ", secretType='" + secretType + '\'' +
                ", timestamp=" + timestamp +
                ", password=" + password +
                "'}";
    }
}
