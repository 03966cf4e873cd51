/*
 * Interprets hex-encoded response frames from a lock device and turns each into a status string
 * for the caller. The byte at hex offset 16 selects the command: some frames are read in the
 * clear, others are XOR-decrypted first, either with a fixed serial-number key or with a key
 * derived by AES from an embedded timestamp. While parsing, the code also writes results into
 * static fields (battery level, volume, fingerprint id, device info JSON, serial number, challenge
 * code) that other code reads afterwards. The return value is a status message, a parsed id, a
 * comma-separated id list, or the raw decrypted hex.
 */
package com.seltedor.i_lock.API;

import android.util.Log;

import cn.hutool.core.convert.Convert;

import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.TempDb;
import com.seltedor.i_lock.util.AESUtil;
import com.seltedor.i_lock.util.ArrayUtil;
import com.seltedor.i_lock.util.ConvertUtil;
import com.seltedor.i_lock.util.EncryptUtil;
import com.seltedor.i_lock.util.StringTrimmerUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultAnalysis {
    /**
     * Sixteen-byte challenge taken from a "2a" item of a 99 frame; it stays null until such a
     * frame is parsed, and each new one replaces it.
     */
    public static byte[] challengeCode;

    /**
     * Expects a lowercase hex string of at least 18 characters. Characters 16–17, the ninth byte,
     * choose the branch. Any path that sets no message returns the default "沒有result".
     */
    public static String response(String response) {

        String element = "沒有result";
        String command = response.substring(16, 18);
        switch (command) {
            case "21":
                Log.e("TAG", "here21");
                // Skips the first 20 hex characters (10 header bytes) and treats the rest as the
                // XOR-encrypted payload.
                String strV5 = response.substring(5 * 4);
                ByteBuffer finalDataBuffer = ByteBuffer.allocate(strV5.length() / 2);
                for (int i = 0; i < strV5.length(); i += 2) {
                    finalDataBuffer.put((byte) Integer.parseInt(strV5.substring(i, i + 2), 16));
                }

                byte[] pushArr = EncryptUtil.xorDecrypt(Convert.hexToBytes(strV5), Constants.SN_XORKEY);

                Log.e("TAG", "XorKey: " + Convert.toHex(Constants.SN_XORKEY));

                // Drops the first 3 decrypted bytes (6 hex chars). Only a remainder exactly equal
                // to "03e9" counts as an error; any other value, including a longer one, is
                // reported as a correct return.
                String subStr = Convert.toHex(pushArr).substring(3 * 2);


                if (!subStr.equals("03e9")) {
                    element = "正確返回";
                    Log.e("result", element);
                    return element;
                } else {
                    element = "通用錯誤";
                    Log.e("result", "通用錯誤, value: " + subStr);
                    return element;
                }
            case "94":
            case "95":
            case "23":
            case "25":
                // The encrypted payload starts one byte after the first "5900" marker. The
                // timestamp is the 4 bytes (8 hex chars) after "580004".
                String encStr = StringTrimmerUtil.after(response, "5900").substring(1 * 2);
                String strTimestamp = StringTrimmerUtil.after(response, "580004").substring(0, 4 * 2);
                // The timestamp is read as hex, written in decimal, and its first two digits are
                // dropped; for example "0000ffff" gives 65535, which becomes "535".
                String substring = String.valueOf(Integer.parseInt(strTimestamp, 16)).substring(1 * 2);
                // Per-frame key derivation: the constant prefix Constants.ls8 plus the shortened
                // timestamp is AES-encrypted with Constants.masterKeyForTest, and the first 16
                // bytes become the XOR key. Timestamps that differ in the kept digits therefore
                // give different keys.
                byte[] concatAndEncrypt = AESUtil.encrypt(ArrayUtil.concat(Constants.ls8, ConvertUtil.StringToByteArray(substring)), Constants.masterKeyForTest);
                byte[] xorKey = Arrays.copyOfRange(concatAndEncrypt, 0, 16);

                byte[] xorDec = EncryptUtil.xorDecrypt(Convert.hexToBytes(encStr), xorKey);

                Log.e("TAG", "final xor: " + Convert.toHex(xorKey));

                //機器communication
                String str = Convert.toHex(xorDec);

                Log.e("最終回傳", str);

                // Status codes are checked in this order and the first match wins. If none
                // matches, element keeps its default, which later success checks then fail.
                if (str.contains("03e8")) {
                    element = "成功";
                } else if (str.contains("03e9")) {
                    element = "錯誤";
                } else if (str.contains("0579")) {
                    element = "再按一次";
                } else if (str.contains("0580")) {
                    element = "請換個角度再按一次";
                } else if (str.contains("0581")) {
                    element = "指紋空間滿";
                }

                //電池狀態
                if (str.contains("100001")) {
                    // The byte after "100001" is the battery value, read as hex; "10000164" stores
                    // 100 in DeviceDb.batteryCapStatus.
                    String strBatteryTmp = StringTrimmerUtil.after(str, "100001");
                    DeviceDb.batteryCapStatus = Integer.parseInt(strBatteryTmp.substring(0, 2), 16);
                    Log.e("TAG", "BATTERY: " + DeviceDb.batteryCapStatus);
                }

                //以下初始取得鎖及備註
                if (str.contains("540001") && (str.contains("1b00"))) {
                    // The count is only logged. The caller gets the whole decrypted hex and must
                    // parse the lock list itself.
                    String strTotalTmp = StringTrimmerUtil.after(str, "540001");
                    int count = Integer.parseInt(strTotalTmp.substring(0, 2), 16);
                    Log.e("TAG", "count: " + count);
                    //count
                    element = str;
                }

                //以下初始取得設定狀態
                if (str.contains("020014") && str.contains("010006") &&
                        str.contains("030006") && str.contains("040004") &&
                        str.contains("040004") && str.contains("050004")
                ) {
                    //init
                    element = str;
                }

                // The hex id between the markers (e.g. "0005" gives 5) replaces the message only
                // when the status check above produced the success string; otherwise the result
                // becomes a general error.
                if (str.contains("130002") && str.contains("2c0002")) {
                    String id = StringTrimmerUtil.between(str, "130002", "2c0002");
                    int idInt = Integer.parseInt(id, 16);
                    if (element.equals("成功")) {
                        element = idInt + "";
                        Log.e("成功加入密碼,id = ", element);
                    } else {
                        element = "通用錯誤";
                    }
                }
                // Unlike the password and card cases, a fingerprint id is stored in
                // TempDb.fingerID and the message stays as the success string. A failed status
                // leaves the message unchanged.
                if (str.contains("130002") && str.contains("2f0002")) {
                    String id = StringTrimmerUtil.between(str, "130002", "2f0002");
                    if (element.equals("成功")) {
                        TempDb.fingerID = Integer.parseInt(id, 16);
                        Log.e("成功加入指紋,id = ", String.valueOf(TempDb.fingerID));
                    }
                }

                if (str.contains("130002") && str.contains("520002")) {
                    String id = StringTrimmerUtil.between(str, "130002", "520002");
                    int idInt = Integer.parseInt(id, 16);
                    if (element.equals("成功")) {
                        element = idInt + "";
                        Log.e("成功加入門卡,id = ", element);
                    } else {
                        element = "通用錯誤";
                    }
                }

                // Checked after the id blocks, so this marker overrides any id or error set above.
                if (str.contains("2d0002")) {
                    element = "鎖已打開";
                }


                //以下同步數據
                if (str.contains("160001013a") && str.contains("5a0004")) {
                    if (element.equals("成功")) {
                        String id = StringTrimmerUtil.between(str, "160001013a", "5a0004").substring(10);
                        if (id.length() % 4 != 0) {
                            element = "陣列錯誤";
                        } else {
                            StringBuilder idNo = new StringBuilder();
                            for (int i = 0; i < id.length() / 4; i++) {
                                idNo.append(Integer.parseInt(id.substring(i * 4, 4 + i * 4), 16));
                                idNo.append(",");
                            }
                            return idNo.toString();
                        }
                    } else {
                        element = "通用錯誤";
                    }

                }

                //以下同步數據
                if (str.contains("160001033a") && str.contains("5a0004")) {
                    if (element.equals("成功")) {
                        // Same list format as the block above, but only the first 4 hex chars are
                        // skipped before the ids.
                        String id = StringTrimmerUtil.between(str, "160001033a", "5a0004").substring(4);
                        if (id.length() % 4 != 0) {
                            element = "陣列錯誤";
                        } else {
                            StringBuilder idNo = new StringBuilder();
                            for (int i = 0; i < id.length() / 4; i++) {
                                idNo.append(Integer.parseInt(id.substring(i * 4, 4 + i * 4), 16));
                                idNo.append(",");
                            }
                            return idNo.toString();
                        }
                    } else {
                        element = "通用錯誤";
                    }

                }

                if (str.contains("160001043a") && str.contains("5a0004")) {
                    if (element.equals("成功")) {
                        // Same parsing as the previous block, for the "04" list marker.
                        String id = StringTrimmerUtil.between(str, "160001043a", "5a0004").substring(4);
                        if (id.length() % 4 != 0) {
                            element = "陣列錯誤";
                        } else {
                            StringBuilder idNo = new StringBuilder();
                            for (int i = 0; i < id.length() / 4; i++) {
                                idNo.append(Integer.parseInt(id.substring(i * 4, 4 + i * 4), 16));
                                idNo.append(",");
                            }
                            return idNo.toString();
                        }
                    } else {
                        element = "通用錯誤";
                    }

                }

                if (str.contains("2200010")) {
                    // The marker ends in the middle of a byte, so the single character after it is
                    // that byte's low nibble. parseInt reads it in base 10 here, not hex.
                    String strVolume = StringTrimmerUtil.after(str, "2200010").substring(0, 1);
                    Log.e("TAG", "strVolume:" + strVolume);
                    DeviceDb.audioVolume = Integer.parseInt(strVolume);
                }

                return element;

            case "99":
                Log.e("TAG", "here99");
                // Item code is the byte at hex chars 20–21. Chars 22–25 are skipped, and
                // everything from char 26 on is the content compared below.
                String item = response.substring(4 * 5, 4 * 5 + 2);
                String content = response.substring(4 * 6 + 2);
                switch (item) {
                    case "31":
                        // An unknown content value leaves the default message.
                        switch (content) {
                            case "03e8":
                                element = "已註冊管理員密碼";
                                break;
                            case "03e9":
                                element = "未註冊管理員密碼";
                                break;
                            default:
                                break;
                        }
                        return element;

                    case "29":
                        Log.e("TAG", "here29");

                        // Maps the device's one-byte error codes to messages. An unlisted code
                        // returns the default message.
                        switch (content) {
                            case "01":
                                element = "通用錯誤";
                                break;
                            case "02":
                                element = "系統時間錯誤";
                                break;
                            case "03":
                                element = "時間戳錯誤";
                                break;
                            case "04":
                                element = "token錯誤";
                                break;
                            case "05":
                                element = "設備無uuid";
                                break;
                            case "06":
                                element = "解密過程簽名錯誤";
                                break;
                            case "07":
                                element = "解密過程中時間錯誤";
                                break;
                            case "08":
                                element = "解密過程中權限錯誤";
                                break;
                            default:
                                break;
                        }
                        return element;
                    case "32":
                        Log.e("TAG", "here32");
                        switch (content) {
                            case "03e8":
                                return "正確返回";
                            case "03e9":
                                return "通用錯誤";
                            default:
                                return element;
                        }

                    case "02":
                        //鎖的內容
                        String strUUID = StringTrimmerUtil.between(response, "020014", "010006");
                        String strModel = StringTrimmerUtil.between(response, "010006", "030006");
                        String strMac = StringTrimmerUtil.between(response, "030006", "040004");
                        String strHardwareVersion = StringTrimmerUtil.between(response, "040004", "050004");
                        String strSoftwareVersion = StringTrimmerUtil.between(response, "050004", "690001");
                        String strStatus = StringTrimmerUtil.after(response, "690001");

                        // The UUID hex is converted to raw bytes and stored globally as
                        // Constants.SERIAL_NUMBER for use outside this method.
                        ByteBuffer buffer = ByteBuffer.allocate(strUUID.length() / 2);
                        for (int i = 0; i < strUUID.length(); i += 2) {
                            buffer.put((byte) Integer.parseInt(strUUID.substring(i, i + 2), 16));
                        }
                        Constants.SERIAL_NUMBER = buffer.array();
                        // Exact comparison: a status with any extra trailing bytes is reported as
                        // a data error, not as bound or unbound.
                        if (strStatus.equals("00")) {
                            element = "未綁定狀態";

                        } else if (strStatus.equals("01")) {
                            element = "綁定狀態";
                        } else {
                            element = "回傳數據錯誤";
                        }
                        HashMap<String, String> hash = EncryptUtil.analysisDeviceInfo(strUUID, strModel, strMac, strHardwareVersion, strSoftwareVersion);

                        JSONObject jsonObjDevice = new JSONObject();
                        // If a put fails, the exception is only printed. The partly filled object
                        // is still stored in TempDb.jsonDeviceInfo.
                        try {
                            jsonObjDevice.put("Model", hash.get("Model"));
                            jsonObjDevice.put("MacAddress", hash.get("MacAddress"));
                            jsonObjDevice.put("HardwareVersion", hash.get("HardwareVersion"));
                            jsonObjDevice.put("SoftwareVersion", hash.get("SoftwareVersion"));
                            jsonObjDevice.put("SNCode", hash.get("SNCode"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TempDb.jsonDeviceInfo = jsonObjDevice.toString();
                        Log.e("門鎖資訊", jsonObjDevice.toString());


                        return element;
                    case "2a":
                        // Exactly 32 hex chars (16 bytes) after "2a0010" form the challenge. Only
                        // the marker string is returned; callers read the bytes from
                        // challengeCode.
                        String strChallenge = StringTrimmerUtil.after(response, "2a0010").substring(0, 32);
                        ByteBuffer challengeBuffer = ByteBuffer.allocate(strChallenge.length() / 2);
                        for (int i = 0; i < strChallenge.length(); i += 2) {
                            challengeBuffer.put((byte) Integer.parseInt(strChallenge.substring(i, i + 2), 16));
                        }
                        challengeCode = challengeBuffer.array();
                        Log.e("TAG", "challenge: " + Convert.toHex(challengeCode));
                        return "挑戰碼";
                    default:
                        break;
                }
                // Unknown item codes fall through to the default message at the end.
                break;
            case "97":
                // For command 97, the caller receives the raw hex that follows the first "9741",
                // without further parsing.
                return StringTrimmerUtil.after(response, "9741");
            default:
                break;
        }

        return element;
    }
}
