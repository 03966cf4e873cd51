/*
 * Assembles and parses lock packet bodies. mCRC appends two CRCs from LockPacket.getCRC. mXOR
 * applies a repeating-key XOR and prefixes a timestamp and length header. xorDecrypt reverses the
 * XOR. logAnalysis turns a decrypted hex log string into a Record tied to a matching LockSecret.
 * analysisDeviceInfo turns hex device fields into readable model, MAC, version and serial strings.
 * No state is kept between calls.
 */
package com.seltedor.i_lock.util;

import android.content.Context;
import android.util.Log;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.CharsetUtil;

import com.seltedor.i_lock.API.LockPacket;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.Global;
import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.Record;
import com.seltedor.i_lock.data.object.User;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EncryptUtil {

    /**
     * CRC
     *
     * @param originData     原本資料
     * @param encryptionData 加密資料
     * @return originData + crc
     */
    public static byte[] mCRC(byte[] originData, byte[] encryptionData) {
        // The combined buffer is always originData plus 16 bytes. A shorter encryptionData leaves
        // zeros after it, and a longer one throws BufferOverflowException.
        ByteBuffer crc16Buffer = ByteBuffer.allocate(originData.length + 8 + 8);
        crc16Buffer.put(originData);
        crc16Buffer.put(encryptionData);
        byte[] crc16Data = crc16Buffer.array();

        // Each CRC is written as a big-endian short, high byte first.
        byte[] crcFullBytes = ByteBuffer.allocate(2).putShort((short) LockPacket.getCRC(crc16Data)).array();

        byte[] crcOriginBytes = ByteBuffer.allocate(2).putShort((short) LockPacket.getCRC(originData)).array();
        ArrayList<Byte> crcBytes = new ArrayList<>();
        crcBytes.add(crcOriginBytes[0]);
        crcBytes.add(crcOriginBytes[1]);
        crcBytes.add(crcFullBytes[0]);
        crcBytes.add(crcFullBytes[1]);

        // Result layout: originData, the CRC of originData, the CRC of originData plus
        // encryptionData, then three bytes left zero. The empty put writes nothing.
        ByteBuffer buffer = ByteBuffer.allocate(originData.length + 3 + crcBytes.size());

        buffer.put(originData);
        buffer.put(new byte[]{});
        for (Byte crcByte : crcBytes) {
            buffer.put(crcByte);
        }
        return buffer.array();
    }

    /**
     * XOR
     *
     * @param originData    原本資料
     * @param xorkey        xorkey
     * @param timestamp4    the four bytes of the timestamp
     * @return the raw value for a Key()
     */
    public static byte[] mXOR(byte[] originData, byte[] xorkey, byte[] timestamp4) {

        ByteBuffer buffer = ByteBuffer.allocate(originData.length);
        int i = 0;
        for (byte originDatum : originData) {
            // Key bytes repeat: with a 16-byte key, data byte 16 uses key[0] again. An empty key
            // throws ArithmeticException from the modulo.
            buffer.put((byte) (originDatum ^ xorkey[i % xorkey.length]));
            i = i + 1;
        }

        byte[] encryptedData = buffer.array();
        Log.e("TAG", "encryptedData: "+ConvertUtil.ByteArrayToHexString(encryptedData) + "encryptedData length: " + encryptedData.length);

        //↓加密ㄉ
        ByteBuffer encryptBytes = ByteBuffer.allocate(encryptedData.length + 15);
        // The payload length is stored as one byte, so lengths above 255 wrap; 300 becomes 44.
        byte[] dividerBytes = new byte[]{(byte) 0x59, (byte) 0x00, (byte) encryptedData.length};

        // The frame is timestamp4, the three header bytes, then the XORed data. With a 4-byte
        // timestamp, the last 8 of the 15 extra bytes stay zero.
        encryptBytes.put(new byte[]{});
        encryptBytes.put(timestamp4);
        encryptBytes.put(new byte[]{});
        encryptBytes.put(dividerBytes);
        encryptBytes.put(encryptedData);

        return encryptBytes.array();
    }

    /**
     * XOR Decrypt
     *
     * @param originData    原本資料
     * @param xorkey        xorkey
     * @return byte
     */
    public static byte[] xorDecrypt(byte[] originData, byte[] xorkey) {

        ByteBuffer buffer = ByteBuffer.allocate(originData.length);
        int i = 0;

        // This is the same repeating-key XOR as mXOR, so applying it twice with one key returns
        // the input.
        for (byte originDatum : originData) {
            buffer.put((byte) (originDatum ^ xorkey[i % xorkey.length]));
            i = i + 1;
        }

        return buffer.array();
    }

    /**
     * 解析log
     *
     * @param context
     * @param xorDecryptStr str
     * @param secretslist   secretslist
     * @param targetDevice  targetDevice
     * @return Record
     */
    public static Record logAnalysis(Context context, String xorDecryptStr, List<LockSecret> secretslist, Device targetDevice) {

        // Record = 130002 id(2) 120001 type(1) 5b0006 time(6). These markers are this app's own
        // choice; 0x5b is above every time byte, so the time marker cannot recur in the time.
        int secretId = Integer.parseInt(StringTrimmerUtil.between(xorDecryptStr, "130002", "120001"), 16);

        // secretId above is parsed as hex, but type here is parsed as decimal; id text 000a gives
        // 10. A missing marker makes between return an empty string, which parseInt rejects with
        // NumberFormatException.
        int type = Integer.parseInt(StringTrimmerUtil.between(xorDecryptStr, "120001", "5b0006"));

        // after uses the last occurrence of the marker. The next 12 hex characters are six
        // two-digit fields, each turned into a decimal string, so 18 becomes 24. Fewer than 12
        // characters throws StringIndexOutOfBoundsException.
        String msLog = StringTrimmerUtil.after(xorDecryptStr, "5b0006");

        //X “年”
        String y = String.valueOf(Integer.parseInt(msLog.substring(0, 2), 16));
        //X “月”
        String m = String.valueOf(Integer.parseInt(msLog.substring(2, 4), 16));
        //X “日”
        String d = String.valueOf(Integer.parseInt(msLog.substring(4, 6), 16));
        //X “时”
        String h = String.valueOf(Integer.parseInt(msLog.substring(6, 8), 16));
        //X “分”
        String minute = String.valueOf(Integer.parseInt(msLog.substring(8, 10), 16));
        //X “秒”
        String sec = String.valueOf(Integer.parseInt(msLog.substring(10, 12), 16));

        Log.e("", secretId + " type:" + type + " year:" + y + " month:" + m + " day:" + d + " hour:" + h + " min:" + minute + " sec:" + sec);

        String secretType = "";
        // Only codes 1, 2, 3 and 6 map to a secret type; any other code gives an empty type.
        switch (type) {
            case 1:
                secretType = Global.SECRET_TYPE_PASSWORD;
                break;
            case 2:
                secretType = Global.SECRET_TYPE_FINGERPRINT;
                break;
            case 3:
                secretType = Global.SECRET_TYPE_CARD;
                break;
            case 6:
                secretType = Global.SECRET_TYPE_BLUETOOTH;
                break;
            default:
                secretType = "";
                break;
        }

        // The first secret in list order whose decimal id and type both match owns the record.
        for (LockSecret secret : secretslist) {
            if (secret.getSecretId().equals(String.valueOf(secretId))
                    && secret.getSecretType().equals(secretType)) {
                return new Record(secret.getTargetUser(), secretType, y, m, d, h, minute, sec);

            }
        }
        // With no match, the record goes to a new administrator User built from a string resource,
        // the target device and -1L.
        User mUser = new User(context.getString(R.string.text_view_administrator), targetDevice, -1L);
        return new Record(mUser, secretType, y, m, d, h, minute, sec);


    }

    /**
     * 解析裝置資料
     *
     * @param snHex        snHex
     * @param ModelHex     ModelHex
     * @param MacHex       MacHex
     * @param HardwareHex  HardwareHex
     * @param SoftwareHex  SoftwareHex
     * @return HashMap
     */
    public static HashMap<String,String> analysisDeviceInfo(String snHex,String ModelHex,String MacHex,String HardwareHex,String SoftwareHex) {
        //trim ”0”符號
        String[] hardware = new String[4];
        StringBuilder hardwareVersion = new StringBuilder();
        // Uses the first four two-character pairs of HardwareHex. Each pair loses one leading zero
        // and stays hex text, so 01020a10 gives 1.2.a.10. Fewer than 8 characters throws.
        for (int i = 0; i < hardware.length; i++) {
            hardware[i] = startOfZero(HardwareHex.substring(i * 2, (i * 2) + 2));
            hardwareVersion.append(hardware[i]);
            if (i < 3) hardwareVersion.append(".");
        }

        //trim ”0”符號
        String[] software = new String[4];
        StringBuilder softwareVersion = new StringBuilder();
        // The software version follows the same rule, applied to SoftwareHex.
        for (int i = 0; i < software.length; i++) {
            software[i] = startOfZero(SoftwareHex.substring(i * 2, (i * 2) + 2));
            softwareVersion.append(software[i]);
            if (i < 3) softwareVersion.append(".");
        }

        //↓ 16進位轉字串 ( hex轉utf-8 )
        String model = Convert.hexToStr(ModelHex, CharsetUtil.CHARSET_UTF_8);

        //前 6 個位元組，以 ":" 分隔
        String macAddress = MacHex.substring(0, 2) + ":" + MacHex.substring(2, 4) + ":" + MacHex.substring(4, 6) + ":"
                + MacHex.substring(6, 8) + ":" + MacHex.substring(8, 10) + ":" + MacHex.substring(10, 12);

        String sHardwareVersion = hardwareVersion.toString();
        String sSoftwareVersion = softwareVersion.toString();
        // The model above and the serial here are hex-decoded as UTF-8 text. The MAC is not
        // decoded: it is the first 12 hex characters split into colon-separated pairs.
        String sSN = Convert.hexToStr(snHex, CharsetUtil.CHARSET_UTF_8);

        HashMap<String,String> deviceDatas = new HashMap<>();
        deviceDatas.put("Model",model);
        deviceDatas.put("MacAddress",macAddress);
        deviceDatas.put("HardwareVersion",sHardwareVersion);
        deviceDatas.put("SoftwareVersion",sSoftwareVersion);
        deviceDatas.put("SNCode",sSN);

        return deviceDatas;

    }

    //當字串為0開頭 刪除zero
    public static String startOfZero(String str) {
        // Only one zero is removed: 05 gives 5, 00 gives 0, and 10 is unchanged.
        if (str.startsWith("0")) str = str.substring(1);
        return str;
    }

}
