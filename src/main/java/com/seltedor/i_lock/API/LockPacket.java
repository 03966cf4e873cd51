/*
 * Builds framed lock packets. A payload is a type byte, the fixed byte 0x40, then either a raw
 * value or one or more name/length/value records, optionally passed through a caller-supplied
 * LockPacketEncrypt. generateL1Packet then adds a 4-byte identifier carrying a shared sequence
 * counter, a 2-byte payload length and a 2-byte CRC-16 of the payload. Each getL1Packet variant
 * goes through getPayload or getPayloadWithMultipleKey and then generateL1Packet, so each packet
 * advances the static sequenceId. Hex helpers print buffers while packets are built.
 */
package com.seltedor.i_lock.API;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class LockPacket {
    /**
     * Shared counter for packet identifiers; 0 means no packet has been framed yet.
     */
    public static int sequenceId = 0;

    /**
     * Method for generating an L1 packet from a list of keys.
     */
    public static byte[] getL1PacketWithMultipleKey(int type, List<Key> keys) {
        byte[] payload = getPayloadWithMultipleKey(type, keys, null);
        return generateL1Packet(payload);
    }

    public static byte[] getL1PacketWithMultipleKey(int type, List<Key> keys, LockPacketEncrypt _encryptor) {
        byte[] payload = getPayloadWithMultipleKey(type, keys, _encryptor);
        return generateL1Packet(payload);
    }

    public static byte[] getL1Packet(int type, Key key) {
        byte[] payload = getPayload(type, key, null);
        return generateL1Packet(payload);
    }

    /**
     * A Key built from only a value keeps name and length at 0, so getPayload sends the bytes raw,
     * without a record header and without encryption.
     */
    public static byte[] getL1Packet(int type, byte[] value) {
        return getL1Packet(type, new Key(value));
    }

    public static byte[] getL1Packet(int type, Key key, LockPacketEncrypt _encryptor) {
        byte[] payload = getPayload(type, key, _encryptor);
        return generateL1Packet(payload);
    }

    public static byte[] generateL1Packet(byte[] payload) {
        // The first packet gets sequence 3 and later ones 4, 5 and so on; the counter never resets
        // within the process.
        if (sequenceId == 0) {
            sequenceId = 3;
        } else {
            sequenceId ++;
        }

        // The sequence sits in the low bits; sequence 3 gives 0xab400003.
        int identifier = 0xab400000 | sequenceId;
        ByteBuffer header_buffer = ByteBuffer.allocate(6);
        header_buffer.putInt(identifier);
        header_buffer.putShort((short) payload.length);
        byte[] output_header = header_buffer.array();

        // Frame layout: identifier (4), payload length (2), CRC (2), payload; the total is payload
        // length plus 8, and every multi-byte field is big-endian.
        ByteBuffer output_buffer = ByteBuffer.allocate(2 + output_header.length + payload.length);

        // The CRC covers only the payload, so header fields are not checked by it.
        short crc = (short) getCRC(payload);
        output_buffer.put(output_header);
        output_buffer.putShort(crc);
        output_buffer.put(payload);

        try {
            System.out.printf("CRC: %x\n", crc);
            System.out.println(crc);
            System.out.println("payload: " + getHexString(payload));
            System.out.println(getHexString(output_buffer.array()));
        } catch (UnsupportedEncodingException | BufferOverflowException e) {
            System.out.println(e.toString());
        }

        return output_buffer.array();
    }

    /**
     * Concatenates one record per key in list order, then encrypts the whole concatenation once,
     * if an encryptor is given, before the unencrypted type and 0x40 bytes are prepended; an empty
     * list yields just those two bytes plus whatever the encryptor returns for empty input.
     */
    private static byte[] getPayloadWithMultipleKey(int type, List<Key> keys, LockPacketEncrypt Encryptor) {
        byte[] result = new byte[0];

        for (Key key : keys) {
            // Record format: 1-byte name, 2-byte big-endian declared length, then the value. The
            // buffer is sized from the declared length, so a longer value overflows it and a
            // shorter one leaves trailing zero bytes.
            ByteBuffer b = ByteBuffer.allocate(3 + key.length);
            b.put((byte) key.name);
            b.putShort(key.length);
            b.put(key.value);

            // Grows the result by copying the previous bytes into a new array one record longer.
            int previousLength = result.length;
            byte[] previousPayload = new byte[previousLength];
            System.arraycopy(result, 0, previousPayload, 0, result.length);

            try {
                System.out.printf("result hex: %s\n", getHexString(previousPayload));
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] byteArrayToAdd = b.array();
            int payloadLength2 = byteArrayToAdd.length + previousLength;
            result = new byte[payloadLength2];
            System.out.printf("result length: %d\n", previousLength);
            System.out.printf("payloadL2 length: %d\n", payloadLength2);
            System.out.printf("key length: %d\n", byteArrayToAdd.length);
            System.arraycopy(previousPayload, 0, result, 0, previousLength);
            System.arraycopy(byteArrayToAdd, 0, result, previousLength, byteArrayToAdd.length);

            try {
                System.out.printf("key hex: %s\n", getHexString(result));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Encryptor != null) {
            result = Encryptor.encrypt(result);
        }

        ByteBuffer d = ByteBuffer.allocate(2 + result.length);
        d.put((byte) type);
        d.put((byte) 0x40);
        d.put(result);

        return d.array();
    }

    /**
     * 針對單 Key 的情況
     * @param type type
     * @param key name + key length + key
     * @param Encryptor Encryption object
     * @return payload
     */
    private static byte[] getPayload(int type, Key key, LockPacketEncrypt Encryptor) {
        ByteBuffer b;
        byte[] payload;

        // Name 0 with length 0 marks a raw value, as built by Key(byte[]).
        if (key.name == 0 && key.length == 0) {
            b = ByteBuffer.allocate(2 + key.value.length);
            b.put((byte) type);
            b.put((byte) 0x40);
            b.put(key.value);
            payload = b.array();

            return payload;
        }

        b = ByteBuffer.allocate(3 + key.length);
        b.put((byte) key.name);
        b.putShort(key.length);
        b.put(key.value);
        payload = b.array();

        // Only the record is encrypted; the type and 0x40 prefix stay in clear.
        if (Encryptor != null) {
            payload = Encryptor.encrypt(payload);
        }

        ByteBuffer d = ByteBuffer.allocate(2 + payload.length);
        d.put((byte) type);
        d.put((byte) 0x40);
        d.put(payload);
        payload = d.array();

        return payload;
    }

    /**
     * Each byte is drawn independently from SecureRandom over the full 0 to 255 range.
     */
    public static byte[] generateRandomBytes(int count) {
        Random r = new SecureRandom();
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) r.nextInt(256);
        }
        return bytes;
    }

    /**
     * Builds an int from bitCount random bits, most significant first; bitCount above 32 shifts
     * the earlier bits out.
     */
    private static int generateRandomSequenceBits(int bitCount) {
        Random r = new SecureRandom();
        int number = r.nextBoolean() ? 0x0 : 0x1;
        for (int i = 1; i < bitCount; i++) {
            number = (number << 1) | r.nextInt(2);
        }
        return number;
    }

    /**
     * CRC-16 with reflected polynomial 0xA001 and start value 0, processed low bit first; the
     * result always fits in 16 bits, so the short cast keeps it intact, and empty data gives 0.
     */
    public static int getCRC(byte[] data) {
        int crc = 0;
        int polynomial = 0xA001;

        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc >>= 1;
                }
            }
        }

        return crc;
    }

    private final static byte[] HEX_CHAR_TABLE = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };

    /**
     * Each byte becomes two lowercase hex digits followed by a space, so the string ends with a
     * space; for example 0x3C gives "3c ".
     */
    public static String getHexString(byte[] raw) throws UnsupportedEncodingException {
        System.out.println("len: " + raw.length + "\n");
        StringBuilder output = new StringBuilder();
        for (byte b : raw) {
            int v = b & 0xFF;
            byte[] hexChars = new byte[2];

            hexChars[0] = HEX_CHAR_TABLE[v >>> 4];
            hexChars[1] = HEX_CHAR_TABLE[v & 0x0F];

            output.append(new String(hexChars, StandardCharsets.US_ASCII)).append(" ");
        }
        return output.toString();
    }

    /**
     * Caller-supplied transform applied to the record bytes before the type prefix is added; it
     * may change their length.
     */
    public interface LockPacketEncrypt {
        byte[] encrypt(byte[] payloadL2);
    }

    public static class Key {
        int name;
        /**
         * Declared value length written into the record header; it is independent of value.length.
         */
        short length;
        byte[] value;

        public Key(int name, short length, byte value) {
            this.name = name;
            this.length = length;
            this.value = new byte[]{value};
        }

        public Key(int name, short length, byte[] value) {
            this.name = name;
            this.length = length;
            this.value = value;
        }

        public Key(byte[] value) {
            this.value = value;
        }
    }
}
