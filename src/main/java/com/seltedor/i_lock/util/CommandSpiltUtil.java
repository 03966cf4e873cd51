/*
 * Sends a command over BLE by splitting it into 20-byte packets and writing each one to the write
 * characteristic without response. All of this runs inside the constructor, which blocks its
 * thread for about 200 ms per packet.
 */
package com.seltedor.i_lock.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.util.Log;

import com.seltedor.i_lock.API.Constants;

import java.util.Arrays;

public class CommandSpiltUtil {

    public CommandSpiltUtil(byte[] cmd, BluetoothGattService service, BluetoothGatt mBluetoothGatt) {
        // getCharacteristic returns null when the service lacks this UUID, and the next line would
        // then throw.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.MY_WRITE_UUID);//写
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        //cmd总长度/20然后向上进位。

        //計算要分割幾次
        //※余數為 0 為防止誤增要傳送的次數
        int packetToSend;
        // Ceiling division: 45 bytes need 3 packets (20, 20, 5), while 40 bytes need exactly 2. An
        // empty command sends nothing.
        if (cmd.length % 20 == 0) {
            packetToSend = cmd.length / 20;
        } else {
            packetToSend = cmd.length / 20 + 1;
        }

        Log.e("TAG", "cmd length: "+cmd.length+", packetToSend: "+packetToSend);

        byte[][] packets = new byte[packetToSend][20];
        int start = 0;
        //分割次數
        for (int i = 0; i < packets.length; i++) {
            //把cmd傳入陣列中,start從0開始依序+20
            //最後一包取 start ~ cmd 結尾
            if (start + 20 < cmd.length) packets[i] = Arrays.copyOfRange(cmd, start, start + 20);
            else {
                packets[i] = Arrays.copyOfRange(cmd, start, cmd.length);
            }

            characteristic.setValue(packets[i]);
            // The write result is only logged. A failed packet is not resent, and the remaining
            // packets still go.
            boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.e("TAG", "writeCharacteristic結果： " + result);

            SystemClock.sleep(200);
            Log.e("TAG", "packets[" + i + "]: " + ConvertUtil.ByteArrayToHexString(packets[i]));

            start = start + 20;

        }


        Log.e("TAG", "cmd: " + ConvertUtil.ByteArrayToHexString(cmd));

    }
}
