/*
 * Holds one Bluetooth scan result: a name, a MAC string, the Android BluetoothDevice object and a
 * bind-mode flag, all set in the constructor and replaceable by setters.
 */
package com.seltedor.i_lock.data.object;

import android.bluetooth.BluetoothDevice;

public class DeviceScan {

    private String deviceName;
    /**
     * Kept apart from bluetoothDevice; nothing here keeps the two in step, so a setter call can
     * make them differ.
     */
    private String deviceMac;
    private BluetoothDevice bluetoothDevice;
    /**
     * Exposed as isBindMode() and setBindMode(boolean).
     */
    private boolean isBindMode;

    public DeviceScan(String deviceName, String deviceMac, BluetoothDevice bluetoothDevice, boolean isBindMode) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.bluetoothDevice = bluetoothDevice;
        this.isBindMode = isBindMode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public boolean isBindMode() {
        return isBindMode;
    }

    public void setBindMode(boolean bindMode) {
        isBindMode = bindMode;
    }
}
