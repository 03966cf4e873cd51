/*
 * Wraps one Bluetooth GATT command as a Sender callback that either runs during construction or
 * waits until the service calls sendCommand with its current service and GATT handles. isWaiting
 * only reports that the command was deferred; it stays true after sendCommand runs.
 */
package com.seltedor.i_lock.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

//  藍牙指令暫存區，待Service呼叫時觸發。
public class CommandSender {

    private boolean isWaiting; //是否待發指令中
    private Sender mSender; // 對Service溝通的小片段小程序，Interface

    /**
     * When immediatelyRun is true the sender is not stored, so a later sendCommand does nothing
     * and isWaiting stays false.
     */
    public CommandSender(boolean immediatelyRun, Sender sender, BluetoothGattService mService,BluetoothGatt mBluetoothGatt) { //立即發送或暫存指令

        if (immediatelyRun) {
            sender.send(mService,mBluetoothGatt);
        } else {
            isWaiting = true;
            mSender = sender;
        }
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    public void sendCommand(BluetoothGattService mService,BluetoothGatt mBluetoothGatt) { //觸發指令
        if (mSender != null) {
            mSender.send(mService,mBluetoothGatt);
        }
    }

    interface Sender { //紀錄指令方法，透過與Service溝通，實現指令編稱與發送。

        void send(BluetoothGattService mService,BluetoothGatt mBluetoothGatt);

    }
}
