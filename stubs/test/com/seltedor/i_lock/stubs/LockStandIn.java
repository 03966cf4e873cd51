package com.seltedor.i_lock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.compat.Compatibility;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.hutool.core.convert.Convert;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.API.LockPacket;
import com.seltedor.i_lock.util.AESUtil;
import com.seltedor.i_lock.util.ArrayUtil;
import com.seltedor.i_lock.util.EncryptUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Bluetooth LE door lock, a device these machines lack. It lives in
 * Robolectric's Bluetooth shadows: it switches Bluetooth on, advertises as HTT_LOCK to the scan
 * callbacks the app registered (with D9 D9 in its scan record while unbound), serves the GATT
 * service (16-bit FEE7, in the Bluetooth base layout) with the write and notify characteristics
 * under Constants' UUIDs, reads the app's writes as Command, LockPacket and EncryptUtil build
 * them, and answers with notifications that
 * ResultAnalysis and the screens read. Every answer is computed from the request and the state
 * below. Reply layouts, TLV names and the meaning of Command's one-byte fills are this app's own
 * choice (see Command and EncryptUtil.logAnalysis); nothing here comes from any lock maker.
 */
public class LockStandIn {
    public static final String NAME = "HTT_LOCK";
    public static final String ADDRESS = "E4:7D:6B:3C:21:A5";
    static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /** Secret kinds; 1-3 are also the log types (as batchDelete numbers them), 6 is Bluetooth. */
    public static final int PASSWORD = 1, FINGERPRINT = 2, CARD = 3, ONE_TIME = 4, PERIODIC = 5, BLUETOOTH = 6;
    /** Touches of the reader an enrolment takes: four "press again", then done. */
    public static final int ENROL_TOUCHES = 5;
    static final byte[] OPEN_KEY = "iLock-open-key-1".getBytes(StandardCharsets.US_ASCII);
    static final byte[] TIME_KEY = "iLock-time-key-1".getBytes(StandardCharsets.US_ASCII);
    private static final long REPLY_DELAY_MS = 100;
    private static final int OK = 0x03e8, FAIL = 0x03e9, AGAIN = 0x0579;

    // ---- state ----
    public volatile boolean bound;
    /** The 6-digit admin password (secret id 0), or null while none is set. */
    public volatile String adminPassword;
    public volatile int battery = 87, volume = 2;
    public volatile String serialNumber = "SIMLOCK0000000000001", model = "SIM-01";
    public volatile byte[] hardwareVersion = {1, 2, 3, 4}, softwareVersion = {2, 5, 1, 7};
    /** Passwords, cards, fingerprints, one-time and periodic passwords, by the id the lock gave. */
    public final Map<Integer, Secret> secrets = new ConcurrentSkipListMap<>();
    /** Openings, oldest first. */
    public final List<Opening> log = new CopyOnWriteArrayList<>();
    /** Commands answered before it only takes them without answering; -1 never. */
    public volatile int silentAfter = -1;
    /** Commands answered before it gives each the failure reply; -1 never. */
    public volatile int refuseAfter = -1;

    private byte[] uuid = Constants.uuidForTest, masterKey = Constants.masterKeyForTest;
    private long clockOffset;
    private int nextId = 1, seq, enrolling, enrolType, touches;
    private boolean binding;
    private volatile boolean inReach = true;
    private byte[] challenge;
    private volatile Link link;
    private final BluetoothDevice device;
    private final ScheduledExecutorService lockThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lock-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    public static final class Secret {
        public final int id, kind;
        public final String code;
        final long from, until;
        final byte[] days, hours;
        int uses;

        Secret(int id, int kind, String code, long from, long until, byte[] days, byte[] hours, int uses) {
            this.id = id; this.kind = kind; this.code = code; this.from = from; this.until = until;
            this.days = days; this.hours = hours; this.uses = uses;
        }

        boolean validAt(Calendar c) {
            int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            return (from == 0 || c.getTimeInMillis() >= from) && (until == 0 || c.getTimeInMillis() <= until)
                    && (days == null || days[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] == 1)
                    && (hours == null || minute >= hours[0] * 60 + hours[1] && minute <= hours[2] * 60 + hours[3]);
        }
    }

    public static final class Opening {
        public final int type, secretId;
        public final long time;

        public Opening(int type, int secretId, long time) {
            this.type = type; this.secretId = secretId; this.time = time;
        }
    }

    /** Puts a secret with the given id into the lock's memory, as an enrolment before this visit did. */
    public void hold(int id, int kind, String code) {
        secrets.put(id, new Secret(id, kind, code, 0, 0, null, null, -1));
    }

    /** Switches Bluetooth on and puts the lock, unbound, within reach. */
    public LockStandIn() {
        try { // as on a phone for this app's targetSdk 33: BluetoothDevice.toString() is the address
            Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(265103382L)));
        } catch (IllegalStateException alreadySet) {
            // set by an earlier stand-in in this sandbox
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        lockThread.scheduleAtFixedRate(() -> main.post(this::advertise), 0, 300, TimeUnit.MILLISECONDS);
    }

    /** Drops the link and stops the lock's thread before the app hears of it; call it when a test ends. */
    public void close() {
        Link l = link;
        if (l != null) l.gatt.disconnect();
        lockThread.shutdownNow();
    }

    // ---- a person at the door ----

    /** Advances a fingerprint enrolment under way, else opens for the finger enrolled last. */
    public synchronized boolean touchFingerprint() {
        if (enrolling == FINGERPRINT) {
            if (++touches < ENROL_TOUCHES) {
                sealed(enrolType, tlv(0x2f, AGAIN));
            } else {
                enrolling = 0;
                int id = add(new Secret(nextId++, FINGERPRINT, null, 0, 0, null, null, -1));
                sealed(enrolType, cat(tlv(0x13, id), tlv(0x2f, OK)));
            }
            return false;
        }
        return openWithLast(FINGERPRINT);
    }

    /** Completes a card enrolment under way, else opens for the card enrolled last. */
    public synchronized boolean holdCard() {
        if (enrolling == CARD) {
            enrolling = 0;
            int id = add(new Secret(nextId++, CARD, null, 0, 0, null, null, -1));
            sealed(enrolType, cat(tlv(0x13, id), tlv(0x52, OK)));
            return false;
        }
        return openWithLast(CARD);
    }

    /** Opens if the code is the admin password or a password valid now; logs its id. */
    public synchronized boolean openWithKeypad(String code) {
        if (code.equals(adminPassword)) return open(PASSWORD, 0);
        Calendar now = now();
        for (Secret s : secrets.values()) {
            if (code.equals(s.code) && s.validAt(now)) {
                if (s.uses > 0 && --s.uses == 0) secrets.remove(s.id);
                return open(PASSWORD, s.id);
            }
        }
        return false;
    }

    /** Drops the link and neither advertises nor accepts connections any more. */
    public synchronized void goOutOfReach() {
        inReach = false;
        Link l = link;
        if (l != null) lockThread.execute(l.gatt::disconnect);
    }

    private boolean openWithLast(int kind) {
        Secret last = null;
        for (Secret s : secrets.values()) if (s.kind == kind) last = s;
        return last != null && open(kind, last.id);
    }

    private boolean open(int type, int secretId) {
        log.add(new Opening(type, secretId, now().getTimeInMillis()));
        return true;
    }

    private int add(Secret s) {
        secrets.put(s.id, s);
        return s.id;
    }

    private Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    // ---- radio ----

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!inReach || link != null || scanner == null) return;
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = cat(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, name,
                bound ? new byte[0] : new byte[]{5, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xd9, (byte) 0xd9});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Constants.MY_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Constants.MY_CHARA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Constants.MY_DESCRIPTION_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        Link l = new Link(gatt, shadowOf(gatt).getGattCallback(), notify);
        shadowOf(gatt).setGattCallback(l);
        lockThread.schedule(() -> {
            if (!inReach) return;
            link = l;
            gatt.connect(); // the shadow marks the link up and reports STATE_CONNECTED
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Sits between the shadow gatt and the app's callback to see the app's writes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        final ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        volatile boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt; this.app = app; this.notify = notify;
        }

        /**
         * The shadow reports a disconnect inside disconnect() itself; a phone reports it later, from
         * another thread, and not at all to a gatt the app has closed by then.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            if (link == this) link = null;
            lockThread.schedule(() -> {
                if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, newState);
            }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            take(this, value);
        }
    }

    /** Frames over 20 bytes come in 20-byte pieces. */
    private synchronized void take(Link l, byte[] chunk) {
        l.pieces.write(chunk, 0, chunk.length);
        byte[] b = l.pieces.toByteArray();
        if ((b[0] & 0xff) != 0xab) {
            l.pieces.reset();
            return;
        }
        if (b.length < 8 || b.length < 8 + ByteBuffer.wrap(b, 4, 2).getShort()) return;
        l.pieces.reset();
        try {
            if (b.length > 10) handle(b[8] & 0xff, Arrays.copyOfRange(b, 10, b.length)); // else a keep-alive
        } catch (RuntimeException malformed) { // a lock ignores what it cannot read
            malformed.printStackTrace();
        }
    }

    // ---- commands ----

    private void handle(int type, byte[] body) {
        boolean refuse = refuseAfter == 0;
        if (refuseAfter > 0) refuseAfter--;
        if (silentAfter == 0) {
            send(frame(type, new byte[4])); // read, but no answer: the app sees "門鎖已讀但未回應"
            return;
        }
        if (silentAfter > 0) silentAfter--;
        switch (type) {
            case 0x99:
                onQuery(body[3], refuse);
                break;
            case 0x21:
                onUuidKey(body, refuse);
                break;
            case 0x91:
            case 0x31:
                boolean ok = !refuse && challenge != null && Arrays.equals(Arrays.copyOfRange(body, 4, 20),
                        xor(type == 0x91 ? OPEN_KEY : TIME_KEY, AESUtil.encrypt(challenge, masterKey)));
                challenge = null;
                if (ok && type == 0x31) clockOffset = ByteBuffer.wrap(body, 0, 4).getInt() * 1000L - System.currentTimeMillis();
                if (ok && type == 0x91) open(BLUETOOTH, 0);
                sealed(type == 0x91 ? 0x23 : 0x25, ok && type == 0x91 ? tlv(0x2d, OK) : result(ok));
                break;
            case 0x94:
            case 0x95:
                byte[] plain = xor(Arrays.copyOfRange(body, 7, 7 + (body[6] & 0xff)), xorKey(ByteBuffer.wrap(body, 0, 4).getInt()));
                byte[] data = Arrays.copyOf(plain, Math.max(0, plain.length - 7)); // EncryptUtil.mCRC adds 4 CRC bytes + 3
                boolean crcOk = plain.length == 11 || ByteBuffer.wrap(plain, data.length, 2).getShort() == (short) LockPacket.getCRC(data);
                if (refuse || !crcOk) sealed(type, result(false));
                else if (type == 0x94) onRead(data, plain.length);
                else onWrite(data);
                break;
            default: // OTA (0x97) is not served
                break;
        }
    }

    /** 0x99 requests carry one item byte: 02 password status, 0c verify admin, 0d start binding, 1e challenge. */
    private void onQuery(int item, boolean refuse) {
        if (refuse) {
            send(frame(0x99, item == 0x0c ? tlv(0x32, FAIL) : new byte[]{0x29, 0, 1, 1}));
        } else if (item == 0x02) {
            send(frame(0x99, tlv(0x31, adminPassword != null ? OK : FAIL)));
        } else if (item == 0x0c) {
            send(frame(0x99, tlv(0x32, adminPassword != null ? OK : FAIL)));
        } else if (item == 0x0d) {
            binding = true;
            send(frame(0x99, cat(info(), new byte[]{0x69, 0, 1, (byte) (bound ? 1 : 0)})));
        } else if (item == 0x1e) {
            do {
                challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
            } while (Convert.toHex(challenge).matches(".*(2a0010|9741|00000000).*"));
            send(frame(0x99, cat(new byte[]{0x2a, 0, 0x10}, challenge)));
        }
    }

    /** 0x21: keys 26 (app uuid), 27 (master key), 0a (time), xor-ed with the serial's last 16 bytes. */
    private void onUuidKey(byte[] body, boolean refuse) {
        byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] keys = xor(body, Arrays.copyOfRange(sn, sn.length - 16, sn.length));
        boolean ok = !refuse && binding && keys.length >= 38 && keys[0] == 0x26 && keys[19] == 0x27;
        if (ok) {
            uuid = Arrays.copyOfRange(keys, 3, 19);
            masterKey = Arrays.copyOfRange(keys, 22, 38);
        }
        send(frame(0x21, EncryptUtil.xorDecrypt(tlv(0x2e, ok ? OK : FAIL), Constants.SN_XORKEY)));
    }

    /** 0x94 requests, told apart by length and by the one-byte fills Command gives them. */
    private void onRead(byte[] data, int plainLength) {
        int op = data.length == 0 ? -1 : data[0];
        if (plainLength == 11) {                       // sendFinishBindingCommand
            bound = binding;
            binding = false;
            sealed(0x94, result(bound));
        } else if (op == -1) {                         // getLockStatus
            sealed(0x94, cat(result(true), new byte[]{0x10, 0, 1, (byte) battery, 0x22, 0, 1, (byte) volume}));
        } else if (op == 0x05) {                       // getLockVersion
            sealed(0x94, info());
        } else if (op == 0x01 || op == 0x02 || op == 0x04 || (op == 0 && data.length == 12)) {
            int kind = op == 0x01 ? PASSWORD : op == 0x02 ? FINGERPRINT : op == 0x04 ? PERIODIC : ONE_TIME;
            int listKind = kind == ONE_TIME ? 3 : op;  // the lists ResultAnalysis reads: 01, 03, 04
            ByteArrayOutputStream ids = new ByteArrayOutputStream();
            if (kind == PASSWORD) ids.write(new byte[3], 0, 3); // the app skips three bytes in this list
            for (Secret s : secrets.values()) if (s.kind == kind) ids.write(new byte[]{(byte) (s.id >> 8), (byte) s.id}, 0, 2);
            byte[] list = ids.toByteArray();
            sealed(0x94, cat(result(true), new byte[]{0x16, 0, 1, (byte) listKind, 0x3a, 0, (byte) list.length}, list));
        } else if (op == 0x06) {                       // cancelAddFingerPrint
            enrolling = 0;
            sealed(0x94, result(true));
        } else if (op == 0x07) {                       // addFingerPrint: read now, answers as the finger is touched
            enrolling = FINGERPRINT;
            enrolType = 0x94;
            touches = 0;
            send(frame(0x94, new byte[4]));
        } else if (op == 0x22) {                       // setLockVolume
            volume = data[3];
            sealed(0x94, result(true));
        } else {                                       // uploadLockHistory: the newest 13 openings
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            List<Opening> last = log.subList(Math.max(0, log.size() - 13), log.size());
            for (Opening o : last) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(o.time);
                byte[] r = cat(tlv(0x13, o.secretId), new byte[]{0x12, 0, 1, (byte) o.type, 0x5b, 0, 6,
                        (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                        (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
                records.write(r, 0, r.length);
            }
            byte[] rs = records.toByteArray();
            sealed(0x94, cat(new byte[]{0x54, 0, 1, (byte) last.size(), 0x1b, 0, (byte) rs.length}, rs));
        }
    }

    /** 0x95 requests: TLV lists (24 user code, 17/18 start/end, 5f days, 60 hours, 61 uses, 13 id, 12 kind, 3a ids). */
    private void onWrite(byte[] data) {
        if (data.length > 0 && data[0] == 0) {
            if (data.length == 71) {                   // sendSlaveKey
                sealed(0x95, result(binding));
            } else {                                   // addCard: read now, answers when a card is held
                enrolling = CARD;
                enrolType = 0x95;
                send(frame(0x95, new byte[4]));
            }
            return;
        }
        if (data[0] == 0x23 && (data[2] & 0xff) != data.length) { // addMngPwd's block gives its whole length
            sealed(0x95, result(false));
            return;
        }
        Map<Integer, byte[]> t = tlvs(data, data[0] == 0x23 || data[0] == 0x63 ? 3 : 0);
        if (data[0] == 0x13) {                         // deleteMngPwd / deleteCard / deleteFingerPrint: id low byte first
            byte[] v = t.get(0x13);
            sealed(0x95, result(secrets.remove((v[0] & 0xff) | (v[1] & 0xff) << 8) != null));
        } else if (data[0] == 0x63) {                  // batchDelete: kind 1/2/3, ids high byte first
            int kind = t.get(0x12)[0];
            ByteBuffer ids = ByteBuffer.wrap(t.get(0x3a));
            boolean all = true;
            while (ids.hasRemaining()) {
                Secret s = secrets.get((int) ids.getShort());
                all &= s != null && s.kind == kind && secrets.remove(s.id) != null;
            }
            sealed(0x95, result(all));
        } else {
            String code = new String(t.get(0x24), StandardCharsets.US_ASCII);
            int id;
            if (data[0] == 0x24 && !t.containsKey(0x17)) { // setMngPwd
                adminPassword = code;
                id = 0;
            } else if (t.containsKey(0x5f)) {          // sendPeriodicPwdCmd
                id = add(new Secret(nextId++, PERIODIC, code, millis(t.get(0x17)), millis(t.get(0x18)), t.get(0x5f), t.get(0x60), -1));
            } else if (t.containsKey(0x61)) {          // sendOncePwdCommand
                id = add(new Secret(nextId++, ONE_TIME, code, millis(t.get(0x17)), millis(t.get(0x18)), null, null, t.get(0x61)[0]));
            } else {                                   // addMngPwd
                id = add(new Secret(nextId++, PASSWORD, code, 0, 0, null, null, -1));
            }
            sealed(0x95, cat(tlv(0x13, id), tlv(0x2c, OK)));
        }
    }

    private byte[] info() {
        byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] mac = new byte[6];
        String[] parts = ADDRESS.split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        return cat(new byte[]{0x02, 0, (byte) sn.length}, sn, new byte[]{0x01, 0, 6}, model.getBytes(StandardCharsets.US_ASCII),
                new byte[]{0x03, 0, 6}, mac, new byte[]{0x04, 0, 4}, hardwareVersion, new byte[]{0x05, 0, 4}, softwareVersion);
    }

    // ---- replies ----

    private static byte[] result(boolean ok) {
        return tlv(0x2e, ok ? OK : FAIL);
    }

    /** 94/95/23/25 replies: 58 00 04 time, 59 00 len, data + 5a 00 04 crc xor-ed as ResultAnalysis undoes it. */
    private void sealed(int type, byte[] data) {
        byte[] crc = ByteBuffer.allocate(4).putShort((short) LockPacket.getCRC(data))
                .putShort((short) LockPacket.getCRC(ArrayUtil.concat(data, masterKey))).array();
        byte[] plain = cat(data, new byte[]{0x5a, 0, 4}, crc);
        for (int ts = (int) (now().getTimeInMillis() / 1000); ; ts++) {
            byte[] enc = xor(plain, xorKey(ts));
            byte[] f = frame(type, cat(new byte[]{0x58, 0, 4}, ByteBuffer.allocate(4).putInt(ts).array(),
                    new byte[]{0x59, 0, (byte) enc.length}, enc));
            String hex = Convert.toHex(f);
            if (hex.lastIndexOf("5900") == 34 && hex.lastIndexOf("580004") == 20 && !hex.contains("00000000") && !hex.contains("9741")) {
                send(f);
                return;
            }
        }
    }

    /**
     * Header and CRC as LockPacket frames them. BleDeviceService cuts a reply at a run of eight hex
     * zeros (only the "read, no answer" frame ends with one) and at 9741: the sequence skips those.
     */
    private byte[] frame(int type, byte[] body) {
        byte[] payload = cat(new byte[]{(byte) type, 0x40}, body);
        byte[] f = null;
        for (int i = 0; i < 16; i++) {
            seq++;
            f = ByteBuffer.allocate(8 + payload.length).putInt(0xab400000 | (seq & 0xfffff))
                    .putShort((short) payload.length).putShort((short) LockPacket.getCRC(payload)).put(payload).array();
            String hex = Convert.toHex(f);
            int zeros = hex.indexOf("00000000");
            if (!hex.contains("9741") && (zeros < 0 || zeros >= hex.length() - 9)) break;
        }
        return f;
    }

    /** Notifies in 20-byte pieces, a moment after the request (the app clears its buffer after sending). */
    private void send(byte[] frame) {
        Link l = link;
        if (l == null) return;
        lockThread.schedule(() -> {
            if (link != l || !l.notifying) return;
            for (int i = 0; i < frame.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                l.notify.setValue(piece);
                l.app.onCharacteristicChanged(l.gatt, l.notify, piece);
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    // ---- bytes ----

    private byte[] xorKey(int ts) {
        byte[] ls8 = Arrays.copyOfRange(uuid, 8, 16);
        byte[] digits = Constants.timestampByteArray(ByteBuffer.allocate(4).putInt(ts).array());
        return Arrays.copyOf(AESUtil.encrypt(ArrayUtil.concat(ls8, digits), masterKey), 16);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        return EncryptUtil.xorDecrypt(data, key);
    }

    private static byte[] tlv(int name, int twoBytes) {
        return new byte[]{(byte) name, 0, 2, (byte) (twoBytes >> 8), (byte) twoBytes};
    }

    private static Map<Integer, byte[]> tlvs(byte[] data, int i) {
        Map<Integer, byte[]> t = new HashMap<>();
        while (i + 3 <= data.length && data[i] != 0) {
            int len = ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            t.put((int) data[i], Arrays.copyOfRange(data, i + 3, Math.min(data.length, i + 3 + len)));
            i += 3 + len;
        }
        return t;
    }

    /** Command's times: year - 2000, month, day, hour, minute (, second), in local time. */
    private static long millis(byte[] b) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + b[0], b[1] - 1, b[2], b[3], b[4], b[5]);
        return c.getTimeInMillis();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
