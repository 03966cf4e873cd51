/*
 * Builds the byte frames this app sends to the device, one static method per command, each
 * returning a finished packet from LockPacket. Most builders share one pipeline: write a plaintext
 * into a zero-filled ByteBuffer, pass it through EncryptUtil.mCRC with MASTER_BLE_KEY, derive a
 * 16-byte XOR key, mix the data with EncryptUtil.mXOR, and wrap the result with getL1Packet under
 * a type byte such as 0x94, 0x95 or 0x97. That XOR key is the first 16 bytes of an AES encryption
 * of Constants.ls8 plus a fresh 4-byte timestamp, under Constants.masterKeyForTest. Binding shares
 * static state: cmdSendUUID stores xorKey and timestamp4bytes, which sendSlaveKey then reads, so
 * it must run first. openLock and syncTime rely on ResultAnalysis.challengeCode already holding
 * the device's challenge.
 */
package com.seltedor.i_lock.API;

import android.util.Log;

import cn.hutool.core.convert.Convert;

import com.seltedor.i_lock.util.AESUtil;
import com.seltedor.i_lock.util.ArrayUtil;
import com.seltedor.i_lock.util.ConvertUtil;
import com.seltedor.i_lock.util.EncryptUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Command {
    /**
     * Set only by cmdSendUUID and read only by sendSlaveKey; it stays null until cmdSendUUID runs,
     * so calling sendSlaveKey first fails with a NullPointerException at xorKey.length.
     */
    private static byte[] xorKey;

    /**
     * Used as the key argument of every EncryptUtil.mCRC call here, and also sent to the device
     * inside cmdSendUUID under tag 0x27.
     */
    private static byte[] MASTER_BLE_KEY = Constants.masterKeyForTest;
    /**
     * Evaluated once when the class loads, then replaced with a fresh value on each cmdSendUUID
     * call, so the 0x0A field always carries the time of that call.
     */
    private static byte[] utcTime = Constants.UTC_Time();
    /**
     * Starts empty and is replaced in cmdSendUUID; sendSlaveKey copies it into its header, so both
     * use the timestamp from which xorKey was derived.
     */
    private static byte[] timestamp4bytes = new byte[]{};

    /**
     * These four frames are built once at class load and reused as-is; each is a type 0x99 packet
     * with one key 0x28 of length 1, differing only in the value byte (0x02, 0x0d, 0x0c, 0x1e).
     */
    public static byte[] passwordStatus = LockPacket.getL1Packet(0x99, new LockPacket.Key(0x28, (short) 1, (byte) 0x02));
    public static byte[] startBinding = LockPacket.getL1Packet(0x99, new LockPacket.Key(0x28, (short) 1, (byte) 0x0d));
    public static byte[] verifyMngr = LockPacket.getL1Packet(0x99, new LockPacket.Key(0x28, (short) 1, (byte) 0x0c));
    public static byte[] askChallengeCode = LockPacket.getL1Packet(0x99, new LockPacket.Key(0x28, (short) 1, (byte) 0x1e));

    /**
     * Builds the type 0x21 binding frame that carries the uuid, the master key and the current UTC
     * time, and as a side effect refreshes the static xorKey and timestamp4bytes that sendSlaveKey
     * depends on.
     */
    public static byte[] cmdSendUUID() {
        // Takes the last 16 bytes of the serial number; this assumes SERIAL_NUMBER has at least 16
        // bytes, otherwise copyOfRange gets a negative start and throws.
        byte[] SN16 = Arrays.copyOfRange(Constants.SERIAL_NUMBER, Constants.SERIAL_NUMBER.length - 16, Constants.SERIAL_NUMBER.length);
        Log.e("TAG", "" + ConvertUtil.ByteArrayToHexString(SN16));
        Log.e("TAG", "SN length: " + SN16.length);

        timestamp4bytes = Constants.timestamp4bytes();
        // The AES output is truncated to 16 bytes on the next line, so the stored key has a fixed
        // length whatever the cipher returns.
        xorKey = AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4bytes)), Constants.masterKeyForTest);
        xorKey = Arrays.copyOfRange(xorKey, 0, 16);

        utcTime = Constants.UTC_Time();

        List<LockPacket.Key> keyValue = new ArrayList<>();

        // Three keys go into one packet: 0x26 with 16 bytes, 0x27 with 16 bytes and 0x0A with 6
        // bytes. Each declared length must match the array passed in.
        keyValue.add(new LockPacket.Key(0x26, (short) 16, Constants.uuidForTest));
        keyValue.add(new LockPacket.Key(0x27, (short) 16, MASTER_BLE_KEY));
        keyValue.add(new LockPacket.Key(0x0A, (short) 6, utcTime));

        // packet bytes are xor-ed with the last 16 bytes of the serial number
        byte[] originalData = LockPacket.getL1PacketWithMultipleKey(0x21, keyValue, lockPacketToBeSend -> {
            // The lambda receives the assembled packet and returns a same-length copy in which
            // byte i is XORed with SN16[i % 16]; for example byte 17 is mixed with SN16[1],
            // because the 16-byte key repeats.
            ByteBuffer byteBuffer = ByteBuffer.allocate(lockPacketToBeSend.length);
            for (int i = 0; i < lockPacketToBeSend.length; i++) {
                byteBuffer.put((byte) (lockPacketToBeSend[i] ^ SN16[i % SN16.length]));
            }
            return byteBuffer.array();
        });
        Log.e("TAG", "基於sn xor加密後：" + ConvertUtil.ByteArrayToHexString(originalData));

        return originalData;
    }

    /**
     * Sends the slave key during binding. Its payload is mCRC of a 71-byte buffer, XORed with the
     * static xorKey and prefixed by the static timestamp, so cmdSendUUID must have run earlier in
     * the same process.
     */
    public static byte[] sendSlaveKey() {
        byte[] emptyData = new byte[]{};
        byte[] emptyData_after0 = new byte[]{};

        // Every put here adds nothing, so the plaintext handed to mCRC is the buffer's 71 zero
        // bytes.
        ByteBuffer bb0 = ByteBuffer.allocate(71);
        bb0.put(emptyData);
        bb0.put(emptyData_after0);
        bb0.put(emptyData);
        bb0.put(emptyData);
        bb0.put(emptyData);
        bb0.put(emptyData);
        bb0.put(emptyData);
        bb0.put(emptyData);
        bb0.put(emptyData);
        bb0.put(emptyData);
        emptyData = bb0.array();
        byte[] originalData = EncryptUtil.mCRC(emptyData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        ByteBuffer bb = ByteBuffer.allocate(originalData.length);
        // XORs each byte with xorKey[i % xorKey.length]; with a 16-byte key, byte 20 of the data
        // uses key byte 4.
        for (int i = 0; i < originalData.length; i++) {
            byte xorByte = (byte) (originalData[i] ^ xorKey[i % xorKey.length]);
            bb.put(xorByte);
        }
        byte[] encryptedData = bb.array();
        Log.e("TAG", "xor length: " + xorKey.length);
        Log.e("TAG", "encryptedData: " + ConvertUtil.ByteArrayToHexString(encryptedData) + "encryptedData length: " + encryptedData.length);

        // Sized as 15 plus the payload, but only 4 timestamp bytes, the 3-byte 0x59 header and the
        // payload are written, so the final 8 bytes stay zero.
        ByteBuffer bb2 = ByteBuffer.allocate(15 + encryptedData.length);

        byte[] autheHeader = {};
        byte[] autheType = {};
        // The length is cast to a byte, so it is only exact up to 255; a 130-byte payload would be
        // written as 0x82, which Java treats as negative.
        byte[] autheDataHeader = {0x59, 0x00, (byte) encryptedData.length};

        bb2.put(autheHeader);
        bb2.put(timestamp4bytes);
        bb2.put(autheType);
        bb2.put(autheDataHeader);
        bb2.put(encryptedData);
        byte[] finalData = bb2.array();

        // Unlike the mXOR-based builders, this wraps the whole header plus payload as a single
        // LockPacket.Key under type 0x95.
        return LockPacket.getL1Packet(0x95, new LockPacket.Key(finalData));
    }

    /**
     * Sets a password from the first six bytes of user_new_password; a shorter array throws
     * ArrayIndexOutOfBoundsException, and any bytes after the sixth are ignored.
     */
    public static byte[] setMngPwd(byte[] user_new_password) {

        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x24, 0x00, 0x06};
        byte[] userCode = new byte[]{user_new_password[0], user_new_password[1], user_new_password[2],
                user_new_password[3], user_new_password[4], user_new_password[5]};
        byte[] masterUserCode = new byte[]{};
        byte[] eDataPackage = new byte[]{};


        //取出前6byte作为管理员密码 加密一下

        ByteBuffer bb0 = ByteBuffer.allocate(51);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);

        bb0.put(operationCode);
        bb0.put(userCode);
        bb0.put(masterUserCode);
        bb0.put(eDataPackage);
        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);

        // A new timestamp is read for every command. The same 4 bytes feed both the key derivation
        // and mXOR, so the key and the sent sequence match.
        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        Log.e("TAG", "Timestamp for SMP:" + ConvertUtil.ByteArrayToHexString(timestamp4));

        // mXOR receives the timestamp as well as the key, so the receiver gets the sequence value
        // needed to rebuild the same XOR key.
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);
    }

    /**
     * Builds a recurring-password frame from four TLV-style fields. new_user_password needs at
     * least 6 bytes, period_description 7, and start_time and end_time 5 each; shorter arrays
     * throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] sendPeriodicPwdCmd(byte[] new_user_password, byte[] period_description, byte[] start_time, byte[] end_time) {
        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x24, 0x00, 0x06};
        byte[] userCode = new byte[]{new_user_password[0], new_user_password[1], new_user_password[2],
                new_user_password[3], new_user_password[4], new_user_password[5]};
        byte[] periodCode = new byte[]{0x5F, 0x00, 0x07};
        byte[] periodDscpt = new byte[]{period_description[0], period_description[1], period_description[2],
                period_description[3], period_description[4], period_description[5], period_description[6]};
        byte[] startCode = new byte[]{0x17, 0x00, 0x06};
        // Only the first five time bytes are copied and the sixth is forced to 0x00. This sets the
        // last byte of the 6-byte field to zero, whatever the caller passed.
        byte[] startTime = new byte[]{start_time[0], start_time[1], start_time[2], start_time[3], start_time[4], 0x00};
        byte[] endCode = new byte[]{0x18, 0x00, 0x06};
        byte[] endTime = new byte[]{end_time[0], end_time[1], end_time[2], end_time[3], end_time[4], 0x00};
        byte[] validHrCode = new byte[]{0x60, 0x00, 0x04};
        // The valid-hours field reuses bytes 3 and 4 of the start and end times, so it always
        // agrees with the 0x17 and 0x18 fields written above.
        byte[] validHrTime = new byte[]{startTime[3], startTime[4], endTime[3], endTime[4]};
        byte[] masterUserCode = new byte[]{};
        byte[] eDataPackage = new byte[]{};

        // The fields total 9+10+9+9+7 = 44 bytes, written from offset 0, so the last 28 of the 72
        // bytes stay zero.
        ByteBuffer bb0 = ByteBuffer.allocate(72);

        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);

        //body
        bb0.put(operationCode);
        bb0.put(userCode);
        bb0.put(periodCode);
        bb0.put(periodDscpt);
        bb0.put(startCode);
        bb0.put(startTime);
        bb0.put(endCode);
        bb0.put(endTime);
        bb0.put(validHrCode);
        bb0.put(validHrTime);
        bb0.put(masterUserCode);
        bb0.put(eDataPackage);

        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        Log.e("TAG", "Timestamp for SMP:" + ConvertUtil.ByteArrayToHexString(timestamp4));

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);
    }

    /**
     * Builds a one-time password frame. It matches sendPeriodicPwdCmd except that the period and
     * valid-hour fields are empty and a 4-byte 0x61 field carries pwd_type.
     */
    public static byte[] sendOncePwdCommand(byte[] new_user_password, byte[] start_time, byte[] end_time, byte pwd_type) {
        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x24, 0x00, 0x06};
        byte[] userCode = new byte[]{new_user_password[0], new_user_password[1], new_user_password[2],
                new_user_password[3], new_user_password[4], new_user_password[5]};
        byte[] periodCode = new byte[]{};
        byte[] periodDscpt = new byte[]{};
        byte[] startCode = new byte[]{0x17, 0x00, 0x06};
        byte[] startTime = new byte[]{start_time[0], start_time[1], start_time[2], start_time[3], start_time[4], 0x00};
        byte[] endCode = new byte[]{0x18, 0x00, 0x06};
        byte[] endTime = new byte[]{end_time[0], end_time[1], end_time[2], end_time[3], end_time[4], 0x00};
        byte[] validHrCode = new byte[]{};
        byte[] validHrTime = new byte[]{};
        byte[] disposablePwdCode = new byte[]{0x61, 0x00, 0x01, pwd_type};
        byte[] masterUserCode = new byte[]{};
        byte[] eDataPackage = new byte[]{};

        // The written fields total 9+9+9+4 = 31 bytes, so 41 zero bytes follow them in the 72-byte
        // buffer.
        ByteBuffer bb0 = ByteBuffer.allocate(72);

        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);

        //body
        bb0.put(operationCode);
        bb0.put(userCode);
        bb0.put(periodCode);
        bb0.put(periodDscpt);
        bb0.put(startCode);
        bb0.put(startTime);
        bb0.put(endCode);
        bb0.put(endTime);
        bb0.put(validHrCode);
        bb0.put(validHrTime);
        bb0.put(disposablePwdCode);
        bb0.put(masterUserCode);
        bb0.put(eDataPackage);

        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        Log.e("TAG", "Timestamp for SMP:" + ConvertUtil.ByteArrayToHexString(timestamp4));

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);
    }

    /**
     * Accepts passwords of exactly 6, 7 or 8 bytes and encodes the length into the 0x24 field's
     * third byte. Any other length throws IllegalStateException before any packet is built.
     */
    public static byte[] addMngPwd(byte[] pwd) {
        final byte[] reservedData = new byte[0];
        byte[] userCodePackage;
        switch (pwd.length) {
            case 6:
                userCodePackage = new byte[]{0x24, 0x00, 0x06, pwd[0], pwd[1], pwd[2], pwd[3], pwd[4], pwd[5]};
                break;
            case 7:
                userCodePackage = new byte[]{0x24, 0x00, 0x07, pwd[0], pwd[1], pwd[2], pwd[3], pwd[4], pwd[5], pwd[6]};
                break;
            case 8:
                userCodePackage = new byte[]{0x24, 0x00, 0x08, pwd[0], pwd[1], pwd[2], pwd[3], pwd[4], pwd[5], pwd[6], pwd[7]};
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + pwd.length);
        }

        //calculate length of Link Layer SUB1 (length only)
        int sub1Length = 21 + userCodePackage.length + 9 + 9 + 3;
        byte[] sub1 = new byte[]{0x23, 0x00, (byte) sub1Length};

        //calculate the total byte array length
        int allLinkLayerPacketLength = 24 + userCodePackage.length;

        //create a whole byte array data
        ByteBuffer bb0 = ByteBuffer.allocate(allLinkLayerPacketLength + 9 + 9);
        // Only sub1 and the user field are written, at offsets 0 and 3; the rest of the buffer is
        // zero when it reaches mCRC.
        bb0.put(sub1);
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(reservedData);

        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(userCodePackage);
        bb0.put(reservedData);
        bb0.put(reservedData);
        byte[] origData = bb0.array();

        byte[] originalData = EncryptUtil.mCRC(origData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        Log.e("TAG", "Timestamp for SMP:" + ConvertUtil.ByteArrayToHexString(timestamp4));

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey, timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);
    }

    /**
     * Deletes one password by number. pwdnum is narrowed to a short, so values above 32767 wrap;
     * for example 70000 becomes 4464.
     */
    public static byte[] deleteMngPwd(int pwdnum) {
        Log.e("", String.valueOf(pwdnum));
        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x13, 0x00, 0x02};
        byte[] userCode = Convert.shortToBytes((short) pwdnum);
        // A 5-byte field: tag 0x13, length 2, then the two bytes Convert.shortToBytes produced, in
        // that order.
        byte[] delUserCode = new byte[]{operationCode[0], operationCode[1], operationCode[2], userCode[0], userCode[1]};


        // 12 bytes in total, of which only the first 5 are written; the remaining 7 stay zero.
        ByteBuffer bb0 = ByteBuffer.allocate(7 + delUserCode.length);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(delUserCode);
        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        Log.e("TAG", "Timestamp for SMP:" + ConvertUtil.ByteArrayToHexString(timestamp4));

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey, timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);
    }

    /**
     * Ends binding with type 0x94. Its payload is two CRCs: one over an empty array and one over a
     * 20-byte buffer that holds MASTER_BLE_KEY.
     */
    public static byte[] sendFinishBindingCommand() {

        byte[] iv = new byte[]{};
        byte[] originalData = iv;

        //calculate the total byte array length
        ByteBuffer bb0 = ByteBuffer.allocate(20);

        bb0.put(originalData);
        bb0.put(MASTER_BLE_KEY);

        originalData = bb0.array();
        Log.e("TAG", "raw10: " + ConvertUtil.ByteArrayToHexString(originalData));

        ByteBuffer bb1 = ByteBuffer.allocate(2);
        int crcCode = LockPacket.getCRC(originalData);
        // putShort keeps only the low 16 bits of the int CRC and writes them big-endian, the
        // ByteBuffer default.
        bb1.putShort((short) crcCode);
        byte[] crcBytes = bb1.array();

        ByteBuffer bb3 = ByteBuffer.allocate(2);
        int crcApp = LockPacket.getCRC(iv);
        bb3.putShort((short) crcApp);
        byte[] crcAppBytes = bb3.array();

        // The order matters: the CRC of iv goes first and the CRC of the key buffer second, and
        // the loop below writes them in this order.
        List<Byte> crcList = new ArrayList<>();
        crcList.add(crcAppBytes[0]);
        crcList.add(crcAppBytes[1]);
        crcList.add(crcBytes[0]);
        crcList.add(crcBytes[1]);

        //calculate the total byte array length
        ByteBuffer bb = ByteBuffer.allocate(1 + 8 + 1 + 1);
        bb.put(iv);
        bb.put(iv);


        for (Byte b : crcList) {
            bb.put(b);
        }

        originalData = bb.array();

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x94, finalall);

    }

    /**
     * Every put adds nothing, so the mCRC input is exactly 51 zero bytes; it is sent as type 0x95.
     */
    public static byte[] addCard() {
        byte[] reservedData = new byte[]{};

        //calculate the total byte array length
        ByteBuffer bb0 = ByteBuffer.allocate(51);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);

        //body
        bb0.put(reservedData);
        bb0.put(reservedData);

        //footer
        bb0.put(reservedData);
        bb0.put(reservedData);

        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        Log.e("TAG", "Timestamp for SMP:" + ConvertUtil.ByteArrayToHexString(timestamp4));

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);
    }

    /**
     * Same layout as deleteMngPwd: a 0x13 field with the number narrowed to a short, in a 12-byte
     * buffer, sent as type 0x95.
     */
    public static byte[] deleteCard(int cardnum) {
        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x13, 0x00, 0x02};
        byte[] userCode = Convert.shortToBytes((short) cardnum);
        byte[] delUserCode = new byte[]{operationCode[0], operationCode[1], operationCode[2], userCode[0], userCode[1]};

        ByteBuffer bb0 = ByteBuffer.allocate(7 + delUserCode.length);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(delUserCode);
        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall2 = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall2);
    }

    /**
     * The marker byte 0x07 is written twice, giving 07 07 followed by six zeros in the 8-byte
     * buffer before mCRC.
     */
    public static byte[] addFingerPrint() {
        byte[] reservedData = new byte[]{0x07}; // 0x07: this app's own choice (tells it from uploadLockHistory)
        byte[] originalData = reservedData;

        //calculate the total byte array length
        ByteBuffer bb0 = ByteBuffer.allocate(1 + 3 + 1 + 3);

        //body
        bb0.put(originalData);
        bb0.put(originalData);
        originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall);
    }

    /**
     * The plaintext is the single byte 0x06 with no buffer padding, so mCRC sees exactly one byte.
     */
    public static byte[] cancelAddFingerPrint() {
        byte[] reservedData = new byte[]{0x06}; // 0x06: this app's own choice (tells it from getLockStatus)
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall2 = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall2);
    }

    /**
     * Same 12-byte 0x13 layout as deleteCard; fpdnum wraps like the other numbers when it exceeds
     * the short range.
     */
    public static byte[] deleteFingerPrint(int fpdnum) {
        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x13, 0x00, 0x02};
        byte[] userCode = Convert.shortToBytes((short) fpdnum);

        byte[] delUserCode = new byte[]{operationCode[0], operationCode[1], operationCode[2], userCode[0], userCode[1]};

        ByteBuffer bb0 = ByteBuffer.allocate(7 + delUserCode.length);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);
        bb0.put(delUserCode);
        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall2 = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall2);
    }

    /**
     * Deletes many users in one frame. The header length is 7 + 2n; for 3 codes that is 13. An
     * empty list gives 7 and no code bytes, and a null list throws at userCodes.size().
     */
    public static byte[] batchDelete(int type, List<Short> userCodes) {

        // Convert.intToByte narrows the length to one byte, so the header only describes lists
        // whose 7 + 2n fits in that byte.
        byte[] originalHeader = new byte[]{0x63, 0x00, Convert.intToByte(7 + 2 * userCodes.size())};
        byte[] DeviceOPCode = new byte[]{0x12, 0x00, 0x01, (byte) type};

        ByteBuffer bb0 = ByteBuffer.allocate(2 * userCodes.size());
        for (Short b : userCodes) {
            // Each code is written as 2 big-endian bytes; a null element in the list throws when
            // it is unboxed.
            bb0.putShort(b);
        }

        byte[] userCodeBytes = bb0.array();
        byte[] userCodesPackages = new byte[]{0x3A, 0x00, Convert.intToByte(userCodeBytes.length)};


        // 3 + 4 + 3 header bytes plus the codes, so this buffer is filled exactly with no zero
        // tail.
        ByteBuffer bb2 = ByteBuffer.allocate(10 + userCodeBytes.length);

        bb2.put(originalHeader);
        bb2.put(DeviceOPCode);
        bb2.put(userCodesPackages);
        bb2.put(userCodeBytes);

        byte[] originalData = bb2.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x95, finalall);


    }

    /**
     * Builds the type 0x91 open frame. challengeCode is AES-encrypted under masterKeyForTest and
     * XORed byte by byte with a fixed 16-byte key to form captcha, so a challenge must have been
     * received first.
     */
    public static byte[] openLock() {
        byte[] linkCtrl = new byte[]{};
        // If ResultAnalysis.challengeCode is still unset, the result depends on how
        // AESUtil.encrypt handles it, and no usable captcha can come from it.
        byte[] openKey = AESUtil.encrypt(ResultAnalysis.challengeCode, Constants.masterKeyForTest);
        // "iLock-open-key-1": this app's own choice; the lock holds the same 16 bytes
        byte[] key = new byte[]{0x34, 0x04, 0x00, 0x6D, 0x6c, 0x45, 0x3b, 0x2A, 0x2C, 0x69, 0x11, 0x3a, 0x07, 0x36, 0x3c, 0x2C};
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        for (int i = 0; i < 16; i++) {
            // openKey[i % openKey.length] repeats the AES output if it is shorter than 16 bytes;
            // for 16 or more bytes each captcha byte uses the matching openKey byte.
            byte xor = (byte) (key[i] ^ openKey[i % openKey.length]);
            byteBuffer.put(xor);
        }
        byte[] captcha = byteBuffer.array();
        byte[] seq = Constants.timestamp4bytes();

        // 0 + 4 + 3 + 4 + 5 + 3 + 16 = 35 bytes, but only seq (offsets 0 to 3) and captcha (4 to
        // 19) are written, leaving 15 trailing zeros.
        ByteBuffer byteBuffer1 = ByteBuffer.allocate(linkCtrl.length + seq.length + 3 + 4 + 5 + 3 + captcha.length);
        byteBuffer1.put(linkCtrl);
        byteBuffer1.put(seq);
        byteBuffer1.put(new byte[]{});
        byteBuffer1.put(new byte[]{});
        byteBuffer1.put(new byte[]{});
        byteBuffer1.put(captcha);

        return LockPacket.getL1Packet(0x91, new LockPacket.Key(byteBuffer1.array()));
    }

    /**
     * A one-byte plaintext 0x01 goes to mCRC and then out as type 0x94, the same pattern as
     * uploadFingerPrint and getLockVersion.
     */
    public static byte[] uploadPassword() {
        byte[] reservedData = new byte[]{0x01}; // 0x01: this app's own choice (tells it from getLockStatus)
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x94, finalall);
    }

    public static byte[] uploadOneTimePassword() {
        byte[] reservedData = new byte[]{};

        // All puts are empty, so the payload before mCRC is 12 zero bytes.
        ByteBuffer bb0 = ByteBuffer.allocate(3 + 9);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);

        //body
        bb0.put(reservedData);
        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall);

    }

    public static byte[] uploadPeriodicPassword() {
        byte[] reservedData = new byte[]{0x04}; // 0x04: this app's own choice (tells it from uploadOneTimePassword)

        // 0x04 is written three times, giving 04 04 04 and then nine zeros in the 12-byte buffer.
        ByteBuffer bb0 = ByteBuffer.allocate(3 + 9);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);

        //body
        bb0.put(reservedData);
        byte[] originalData = bb0.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall);
    }

    /**
     * The plaintext is the single byte 0x02, processed like uploadPassword and sent as type 0x94.
     */
    public static byte[] uploadFingerPrint() {

        byte[] reservedData = new byte[]{0x02}; // 0x02: this app's own choice (tells it from getLockStatus)
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);
        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall);
    }

    public static byte[] getLockVersion() {
        byte[] reservedData = new byte[]{0x05}; // 0x05: this app's own choice (tells it from getLockStatus)
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall);
    }

    /**
     * mCRC gets an empty array here, so whatever it returns for empty input is the whole payload
     * that gets XORed and sent.
     */
    public static byte[] getLockStatus() {
        byte[] reservedData = new byte[]{};
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);
        return LockPacket.getL1Packet(0x94, finalall);
    }

    /**
     * volume is sent unchanged in a 0x22 length-1 field at offset 0, followed by 4 zero bytes in
     * the 8-byte buffer.
     */
    public static byte[] setLockVolume(byte volume) {
        byte[] reservedData = new byte[]{};
        byte[] operationCode = new byte[]{0x22, 0x00, 0x01, volume};


        ByteBuffer bb0 = ByteBuffer.allocate(4 + operationCode.length);
        //Header
        bb0.put(reservedData);
        bb0.put(operationCode);

        byte[] originalData = bb0.array();


        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x94, finalall);
    }

    /**
     * MessageData is the empty array, so the buffer is 8 zero bytes.
     */
    public static byte[] uploadLockHistory() {
        byte[] reservedData = new byte[]{};
        byte[] MessageData = reservedData;

        ByteBuffer bb0 = ByteBuffer.allocate(8 + MessageData.length);
        //Header
        bb0.put(reservedData);
        bb0.put(reservedData);

        //body
        bb0.put(MessageData);

        byte[] originalData = bb0.array();
        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x94, finalall);
    }

    /**
     * Starts a firmware update as type 0x97 using three values from Constants: the version key,
     * the CRC and the file length.
     */
    public static byte[] updateOTA() {

        byte[] otaVerKey = Constants.otaVerKey;

        ByteBuffer bb0v = ByteBuffer.allocate(3 + otaVerKey.length);
        // The length byte is a narrowing cast, so it is exact only for version keys up to 255
        // bytes.
        byte[] update00 = new byte[]{0x40, 0x00, (byte) otaVerKey.length};
        bb0v.put(update00);
        bb0v.put(otaVerKey);
        otaVerKey = bb0v.array();

        // A 5-byte slot; Constants.otaCRC must fit in 5 bytes or put throws
        // BufferOverflowException, and any shortfall is left as zeros.
        ByteBuffer bb0c = ByteBuffer.allocate(5);
        byte[] update01 = new byte[]{};
        bb0c.put(update01);
        bb0c.put(Constants.otaCRC);
        byte[] otaCRC = bb0c.array();

        // Same rule with a 7-byte slot for Constants.otaFileLength.
        ByteBuffer bb03 = ByteBuffer.allocate(7);
        byte[] update03 = new byte[]{};
        bb03.put(update03);
        bb03.put(Constants.otaFileLength);
        byte[] otaFileLength = bb03.array();


        // The three fields are written back to back from offset 0, and 8 zero bytes follow them.
        ByteBuffer bb0R = ByteBuffer.allocate(8 + otaVerKey.length + otaCRC.length + otaFileLength.length);
        bb0R.put("".getBytes());
        bb0R.put("".getBytes());
        bb0R.put(otaVerKey);
        bb0R.put(otaCRC);
        bb0R.put(otaFileLength);
        byte[] otaData = bb0R.array();


        otaData = EncryptUtil.mCRC(otaData, MASTER_BLE_KEY);

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(otaData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x97, finalall);
    }

    /**
     * Sends one chunk of firmware as type 0x97. Length, offset, count and chunk bytes come from
     * Constants, so the caller must update those fields before each call.
     */
    public static byte[] sendOtaRawData() {

        byte[] otaVerKey = Constants.otaVerKey;

        ByteBuffer bb0v = ByteBuffer.allocate(3 + otaVerKey.length);
        byte[] update00 = new byte[]{0x40, 0x00, (byte) otaVerKey.length};
        bb0v.put(update00);
        bb0v.put(otaVerKey);
        otaVerKey = bb0v.array();

        ByteBuffer bb01 = ByteBuffer.allocate(5);
        byte[] update02 = new byte[]{};
        bb01.put(update02);
        // The short is written big-endian at offset 0 of a 5-byte slot, leaving 3 zero bytes.
        bb01.putShort(Constants.otaRawLength);
        byte[] otaRawLength = bb01.array();


        ByteBuffer bb02 = ByteBuffer.allocate(1 + 6);
        byte[] update03 = new byte[]{};
        bb02.put(update03);
        // The offset int fills bytes 0 to 3 of a 7-byte slot; bytes 4 to 6 are zero.
        bb02.putInt(Constants.otaRawOffset);
        byte[] otaRawOffset = bb02.array();
        Log.e("raw", "offset: " + Constants.otaRawOffset);

        ByteBuffer bb03 = ByteBuffer.allocate(1 + 4);
        byte[] update04 = new byte[]{};
        bb03.put(update04);
        bb03.putShort(Constants.otaRawCount);
        byte[] otaCount = bb03.array();
        Log.e("raw", "count: " + Constants.otaRawCount);

        // A 0x42 tag, a 2-byte length, then the chunk. otaPartialRaw must be no longer than
        // otaRawLength or put throws, and a shorter chunk is zero-padded up to that length.
        ByteBuffer bb04 = ByteBuffer.allocate(3 + Constants.otaRawLength);
        byte[] update05 = new byte[]{0x42};
        bb04.put(update05);
        bb04.putShort(Constants.otaRawLength);
        Log.e("raw", Convert.toHex(Constants.otaPartialRaw));
        bb04.put(Constants.otaPartialRaw);
        byte[] otaRaw = bb04.array();

        // Sized for 4 extra bytes beyond the fields; they stay zero after the last field.
        ByteBuffer bb0R = ByteBuffer.allocate(4 + otaVerKey.length + otaRawLength.length + otaRawOffset.length + otaCount.length + otaRaw.length);

        bb0R.put("".getBytes());
        bb0R.put("".getBytes());

        bb0R.put(otaVerKey);
        bb0R.put(otaRawLength);
        bb0R.put(otaRawOffset);
        bb0R.put(otaCount);
        bb0R.put(otaRaw);


        byte[] originalData = bb0R.array();

        originalData = EncryptUtil.mCRC(originalData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        // The key here comes from the no-argument Constants.timestampByteArray(), and the sequence
        // bytes come from this class's own timestamp4bytes() rather than
        // Constants.timestamp4bytes().
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray()), Constants.masterKeyForTest), 0, 16);
        byte[] timestamp4 = timestamp4bytes();
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x97, finalall);

    }

    /**
     * Returns the current epoch time in whole seconds as 4 big-endian bytes; for example a clock
     * of 5,000 ms gives 5, written as 00 00 00 05.
     */
    private static byte[] timestamp4bytes() {
        Calendar calendar = Calendar.getInstance();
        // getTimeInMillis is an epoch count and does not depend on the time zone, so setting GMT
        // has no effect on the value.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        int inSec = (int) (calendar.getTimeInMillis() / 1000);
        Log.e("TAG", "Timestamp 4 bytes: " + inSec);
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(inSec);
        return byteBuffer.array();
    }

    /**
     * Empty plaintext through mCRC, sent as type 0x97; the code is the same as cancelOtaUpdate, so
     * the two calls return the same kind of frame.
     */
    public static byte[] otaUpdateFinish() {
        byte[] reservedData = new byte[]{};
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);

        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x97, finalall);
    }

    public static byte[] cancelOtaUpdate() {
        byte[] reservedData = new byte[]{};
        byte[] originalData = EncryptUtil.mCRC(reservedData, MASTER_BLE_KEY);

        Log.e("TAG", "originalData length: " + originalData.length);
        Log.e("TAG", "originalData: " + ConvertUtil.ByteArrayToHexString(originalData));

        byte[] timestamp4 = Constants.timestamp4bytes();
        byte[] xorkey = Arrays.copyOfRange(AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, Constants.timestampByteArray(timestamp4)), Constants.masterKeyForTest), 0, 16);
        byte[] finalall = EncryptUtil.mXOR(originalData, xorkey,timestamp4);

        return LockPacket.getL1Packet(0x97, finalall);
    }

    /**
     * Built like openLock, with a different fixed 16-byte key and type 0x31; it also needs
     * ResultAnalysis.challengeCode to be set first.
     */
    public static byte[] syncTime() {
        byte[] linkCtrl = new byte[]{};
        byte[] openKey = AESUtil.encrypt(ResultAnalysis.challengeCode, Constants.masterKeyForTest);

        // "iLock-time-key-1": this app's own choice; the lock holds the same 16 bytes
        byte[] key = new byte[]{0x0D, 0x33, 0x6f, 0x5A, 0x4e, 0x3f, 0x3B, 0x65, 0x39, 0x54, 0x6f, 0x66, 0x0B, 0x77, 0x7c, 0x3D};
        ByteBuffer byteBuffer2 = ByteBuffer.allocate(16);
        for (int i = 0; i < 16; i++) {
            byte xor = (byte) (key[i] ^ openKey[i % openKey.length]);
            byteBuffer2.put(xor);
        }
        byte[] Authenticator = byteBuffer2.array();
        byte[] seq = Constants.timestamp4bytes();
        // The same 35-byte layout as openLock: seq at offsets 0 to 3, Authenticator at 4 to 19,
        // and zeros after that.
        ByteBuffer byteBuffer = ByteBuffer.allocate(linkCtrl.length + seq.length + 3 + 4 + 5 + 3 + Authenticator.length);
        byteBuffer.put(linkCtrl);
        byteBuffer.put(seq);
        byteBuffer.put("".getBytes());
        byteBuffer.put("".getBytes());
        byteBuffer.put("".getBytes());

        byteBuffer.put(Authenticator);
        return LockPacket.getL1Packet(0x31, new LockPacket.Key(byteBuffer.array()));
    }
}
