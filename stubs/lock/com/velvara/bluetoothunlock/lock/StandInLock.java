package com.velvara.bluetoothunlock.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.velvara.bluetoothunlock.Main.command.CommandFactory;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE door lock, a device these machines lack. It lets the app's own BLE code run
 * through Robolectric's Bluetooth shadows: while in range it advertises the name CommandFactory
 * gives its lock type (1, 2 or 3) to the app's legacy LE scan; connectGatt on its device gives a
 * gatt with service fff0 (fff1 read/write, a read gives the 16-byte seed; fff2 notify with a 0x2902
 * descriptor). It keeps every write, reassembles the app's link frames, decrypts them (type 3:
 * session key = AES-decrypt(origin key, seed); types 1 and 2: BleUtils.xorWithUid of the app uid
 * and the seed), answers each command from its own state and posts the replies (value set, then
 * onCharacteristicChanged on fff2) on the main looper. Frames and payloads are CommandFactory's.
 *
 * A test: StandInLock lock = StandInLock.install(3); (Bluetooth on, lock in range) then lets the
 * main looper run, e.g. shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) past the
 * app's 10 s scan. lock.setInRange(false) takes it away.
 */
public class StandInLock {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Users per list reply and records per record reply. */
    static final int PAGE = 5, BATCH = 10;

    /** A user of the lock. kind: 0 password, 1 card, 2 finger, 3 Bluetooth (a phone's uid). */
    public static class User {
        public int kind, id, mode, week;
        public String name;
        public byte[] key;
        public long start, end;
        public byte[] startTime = {0, 0}, endTime = {0x23, 0x59};
    }

    /** A record: type as RecordDetailActivity shows it (3 is a Bluetooth unlock), time in seconds. */
    public static class Record {
        public int type, id;
        public long time;
        public String name;
    }

    public final int type;
    public final String mac;
    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private boolean inRange;

    private byte[] originKey = new byte[16], seed = new byte[16], appUid;
    private String adminPassword = "123456";
    private final List<User> users = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final List<String> shareKeys = new ArrayList<>();
    private int mode, battery = 80, nextId, listKind, listAt, recordAt;
    /** The next user added (0x33), once the app has sent its valid period (0x3C with id ffff). */
    private User next;
    private int ability = 0x0F;
    private boolean admin;
    private String lockVersion = "V1.0.0.20240101", bleVersion = "BLE-V1.0.0-20240101", deviceType;
    private int enrolling = -1;
    private byte[] upgradeSize, upgradeCrc, firmware;
    private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    private final List<byte[]> writes = new ArrayList<>();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) return;
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter().getLeScanCallbacks())) {
                callback.onLeScan(device, -50, new byte[0]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private StandInLock(int type, String mac) {
        this.type = type;
        this.mac = mac;
        random.nextBytes(originKey);
        for (int i = 0; i < 5; i++) {
            shareKeys.add(hex(randomBytes(6)));
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        deviceType = new String[]{null, CommandFactory.TYPE1_EXACT, CommandFactory.TYPE2_EXACT, CommandFactory.TYPE3_EXACT}[type];
        shadowOf(device).setName(deviceType);
        shadowOf(device).setGattConnectionInterceptor(this::wire);
    }

    /** A lock of type 1, 2 or 3 at MAC C0:DE:00:00:00:0type, with Bluetooth turned on and the lock in range. */
    public static StandInLock install(int type) {
        return install(type, "C0:DE:00:00:00:0" + type);
    }

    public static StandInLock install(int type, String mac) {
        adapter().setEnabled(true);
        StandInLock lock = new StandInLock(type, mac);
        lock.setInRange(true);
        return lock;
    }

    private static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** In range it advertises every second and takes connections; out of range it drops the link. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        handler.removeCallbacks(advertise);
        if (inRange) {
            handler.post(advertise);
        } else if (gatt != null) {
            final BluetoothGatt lost = gatt;
            gatt = null;
            post(() -> app.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED), lost);
        }
    }

    // --- the link ---

    /** Gives each new gatt the lock's service and a callback in front of the app's. */
    private void wire(BluetoothGatt newGatt) {
        if (!inRange) return; // the app's own time-outs handle a lock that never answers
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        random.nextBytes(seed);
        write.setValue(seed.clone());
        message.reset();
        gatt = newGatt;
        app = appCallback;
        notify = notifyChar;
        // The shadow calls this inline; each call goes on to the app from the main looper.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                post(() -> appCallback.onConnectionStateChange(g, status, state), g);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                post(() -> appCallback.onServicesDiscovered(g, status), g);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                c.setValue(seed.clone());
                post(() -> appCallback.onCharacteristicRead(g, c, status), g);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                post(() -> appCallback.onCharacteristicWrite(g, c, status), g);
                if (g == gatt && value != null) receive(value.clone());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                post(() -> appCallback.onDescriptorWrite(g, d, status), g);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                post(() -> appCallback.onMtuChanged(g, mtu, status), g);
            }
        });
        post(() -> shadow.notifyConnection(mac), newGatt);
    }

    /** Runs on the main looper unless the gatt has been closed by then. */
    private void post(Runnable task, BluetoothGatt g) {
        handler.post(() -> {
            if (!shadowOf(g).isClosed()) task.run();
        });
    }

    /** Sends one message to the app as link frames of at most 20 bytes. */
    private void notifyApp(int cmd, byte[] data) {
        final BluetoothGatt g = gatt;
        if (g == null) return;
        for (byte[] frame : CommandFactory.splitIntoPackets(data, cmd)) {
            post(() -> {
                notify.setValue(frame);
                app.onCharacteristicChanged(g, notify);
            }, g);
        }
    }

    /** An inner frame to the app, encrypted (command 0x0E) unless the app wrote in plain. */
    private void reply(int cmd, byte[] data, boolean encrypted) {
        byte[] frame = CommandFactory.buildFrame(cmd, data);
        if (!encrypted) {
            notifyApp(cmd, frame);
            return;
        }
        byte[] key = type == 3 ? sessionKey() : xorWithUid(reversedMac(), seed);
        notifyApp(0x0E, aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key, frame));
    }

    private void common(int answered, boolean ok, byte[] more, boolean encrypted) {
        byte[] data = new byte[2 + more.length];
        data[0] = (byte) answered;
        data[1] = (byte) (ok ? 1 : 0);
        System.arraycopy(more, 0, data, 2, more.length);
        reply(0x80, data, encrypted);
    }

    /** One write from the app: a link frame, or a plain inner frame written whole. */
    private void receive(byte[] value) {
        writes.add(value);
        if (value.length < 2) return;
        if (value.length > 2 && value[0] == (byte) 0xA6 && value[1] == 0 && value[2] == 0) {
            handle(value[3] & 0xFF, data(value), false);
            return;
        }
        int header = value[0] & 0xFF;
        int n = Math.min((header & 0x3F) - 1, value.length - 2);
        if (n > 0) message.write(value, 2, n);
        if ((header & 0x80) == 0) return;
        byte[] body = message.toByteArray();
        message.reset();
        int cmd = value[1] & 0xFF;
        if (cmd == 0x0E) {
            byte[] key = type == 3 ? sessionKey() : appUid == null ? null : xorWithUid(appUid, seed);
            if (key == null) return;
            byte[] plain = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, body);
            for (int i = 0; i + 5 < plain.length; i++) {
                if (plain[i] == (byte) 0xA6) {
                    byte[] frame = Arrays.copyOfRange(plain, i, Math.min(plain.length, i + (plain[i + 4] & 0xFF) + 6));
                    handle(frame[3] & 0xFF, data(frame), true);
                    return;
                }
            }
        } else if (cmd == 0x06 && type == 3) {
            byte[] data = new byte[17];
            data[0] = 0x01;
            System.arraycopy(originKey, 0, data, 1, 16);
            notifyApp(0x06, data);
        } else if (cmd == 0x01 && type != 3) {
            bindPhone(Arrays.copyOf(body, 6));
            // version V1.0.(20)24.01.01 in data[3], [4], [9], [10], [11]
            notifyApp(0x22, new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 24, 1, 1});
        } else if (cmd == 0x05) {
            notifyApp(0x05, String.format("%-27s", bleVersion).getBytes(StandardCharsets.US_ASCII));
        } else if (cmd == 0x11) {
            unlock(body, false);
        }
    }

    private static byte[] data(byte[] frame) {
        return Arrays.copyOfRange(frame, 5, Math.min(frame.length, 5 + (frame[4] & 0xFF)));
    }

    // --- the commands ---

    private void handle(int cmd, byte[] d, boolean enc) {
        switch (cmd) {
            case 0x11: // bind this phone
                bindPhone(Arrays.copyOf(d, 6));
                common(0x11, true, new byte[0], enc);
                break;
            case 0x94: // verify on connect: MAC text, then the uid
                common(0x94, phone(Arrays.copyOfRange(d, Math.max(0, d.length - 6), d.length)) != null, new byte[0], enc);
                break;
            case 0x20:
                unlock(d, enc);
                break;
            case 0x12: { // remove the lock: it forgets this phone
                User phone = phone(d);
                users.remove(phone);
                common(0x12, phone != null, new byte[0], enc);
                break;
            }
            case 0x22: // records: newest first, in batches
                recordAt = 0;
            case 0x23: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int end = Math.min(records.size(), recordAt + BATCH);
                out.write(end - recordAt);
                for (; recordAt < end; recordAt++) {
                    Record r = records.get(records.size() - 1 - recordAt);
                    out.write(r.type);
                    writeLE(out, r.time, 4);
                    writeLE(out, r.id, 4);
                    out.write(padded(r.name, 16), 0, 16);
                }
                reply(recordAt < records.size() ? 0x23 : 0x24, out.toByteArray(), enc);
                break;
            }
            case 0x31:
                admin = adminPassword.equals(text(d));
                common(0x31, admin, new byte[0], enc);
                break;
            case 0x32:
                adminPassword = text(d);
                common(0x32, true, new byte[0], enc);
                break;
            case 0x4A: // password, card, finger, Bluetooth
                reply(0x4B, new byte[]{(byte) ability}, enc);
                break;
            case 0x4C:
                enrolling = -1;
                admin = false;
                common(0x4C, true, new byte[0], enc);
                break;
            case 0x53: // room for another password
                reply(0x54, new byte[]{(byte) 0xFF}, enc);
                break;
            case 0x33: { // [kind, nameLen, name(16), keyLen, key]
                User u = next != null ? next : new User();
                next = null;
                u.kind = d[0];
                u.name = new String(d, 2, d[1], StandardCharsets.UTF_8);
                u.key = Arrays.copyOfRange(d, 19, 19 + d[18]);
                add(u);
                common(0x33, true, new byte[0], enc);
                break;
            }
            case 0x37: { // [kind, id(4), nameLen, name(16)]
                User u = user(d[0], d, 1);
                if (u != null) u.name = new String(d, 6, d[5], StandardCharsets.UTF_8);
                common(0x37, u != null, new byte[0], enc);
                break;
            }
            case 0x38: {
                User u = user(d[0], d, 1);
                users.remove(u);
                common(0x38, u != null, new byte[0], enc);
                break;
            }
            case 0x3C: { // [kind, id(4), mode, start(4), end(4), startTime(2), endTime(2), week]
                User u = user(d[0], d, 1);
                if (u != null) {
                    u.mode = d[5];
                    u.start = readLE(d, 6);
                    u.end = readLE(d, 10);
                    u.startTime = Arrays.copyOfRange(d, 14, 16);
                    u.endTime = Arrays.copyOfRange(d, 16, 18);
                    u.week = d[18] & 0xFF;
                }
                common(0x3C, u != null, new byte[0], enc);
                break;
            }
            case 0x34:
            case 0x3D: // first page of one kind
                if (type == 3 && cmd == 0x34) break; // type 3 lists with 0x3D and 0x3E only
                listKind = d.length > 0 ? d[0] : 0;
                listAt = 0;
            case 0x35:
            case 0x3E:
                if (type == 3 && cmd == 0x35) break;
                page(enc);
                break;
            case 0x4F: // card read: [flag] starts, no data cancels
            case 0x51: // finger enrolment likewise
                enrolling = d.length > 0 ? cmd : -1;
                if (d.length > 0) common(cmd, true, new byte[0], enc);
                break;
            case 0x40:
                mode = d[0];
                common(0x40, true, new byte[0], enc);
                break;
            case 0x41:
                reply(0x42, new byte[]{(byte) mode}, enc);
                break;
            case 0x60:
                reply(0x62, lockVersion.getBytes(StandardCharsets.US_ASCII), enc);
                break;
            case 0x63:
                common(0x61, true, lockVersion.getBytes(StandardCharsets.US_ASCII), enc);
                break;
            case 0x64: { // [len, device type]
                byte[] text = deviceType.getBytes(StandardCharsets.US_ASCII);
                byte[] data = new byte[1 + text.length];
                data[0] = (byte) text.length;
                System.arraycopy(text, 0, data, 1, text.length);
                reply(0x64, data, enc);
                break;
            }
            case 0x70: // [size(4), crc(2), part]; data[2] of the answer is the status the blocks repeat
                upgradeSize = Arrays.copyOfRange(d, 0, 4);
                upgradeCrc = Arrays.copyOfRange(d, 4, 6);
                blocks.reset();
                firmware = null;
                reply(0x71, new byte[]{1, 0, 0}, enc);
                break;
            case 0x72: { // [block(2), (status), 128 bytes from block * 32]; the answer is the block received
                long block = readLE(d, 0) & 0xFFFF;
                if (block * 32 == blocks.size()) blocks.write(d, d.length - 128, 128);
                reply(0x73, new byte[]{(byte) block, (byte) (block >> 8)}, enc);
                break;
            }
            case 0x74: { // 0 done, 1 CRC error, 2 size error
                if (upgradeSize == null) break;
                long size = readLE(upgradeSize, 0);
                byte[] file = Arrays.copyOf(blocks.toByteArray(), (int) Math.min(size, blocks.size()));
                ArrayList<Byte> list = new ArrayList<>();
                for (byte b : file) list.add(b);
                int result = file.length != size ? 2 : Arrays.equals(CommandFactory.calculateCrc(list), upgradeCrc) ? 0 : 1;
                if (result == 0) firmware = file;
                reply(0x75, new byte[]{(byte) result}, enc);
                break;
            }
            default: // commands no job needs go unanswered
                break;
        }
    }

    private void unlock(byte[] uid, boolean enc) {
        User phone = phone(uid);
        if (phone == null) return;
        record(3, phone);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        // type 3 sends a low battery flag, types 1 and 2 a voltage in tenths
        out.write(type == 3 ? (battery < 20 ? 1 : 0) : (battery < 20 ? 45 : 60));
        out.write(shareKeys.size());
        for (String key : shareKeys) out.write(bytes(key), 0, 6);
        if (enc) {
            reply(0x21, out.toByteArray(), true);
        } else {
            notifyApp(0x21, out.toByteArray());
        }
    }

    private void page(boolean enc) {
        List<User> kind = users(listKind);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = Math.min(kind.size(), listAt + PAGE);
        out.write(end - listAt);
        for (; listAt < end; listAt++) {
            User u = kind.get(listAt);
            out.write(u.kind);
            writeBE(out, u.id, 4);
            byte[] name = u.name.getBytes(StandardCharsets.UTF_8);
            out.write(Math.min(name.length, 16));
            out.write(Arrays.copyOf(name, 16), 0, 16);
            out.write(Arrays.copyOf(u.key, 6), 0, 6);
            out.write(u.mode);
            writeLE(out, u.start, 4);
            writeLE(out, u.end, 4);
            out.write(u.startTime, 0, 2);
            out.write(u.endTime, 0, 2);
            out.write(u.week);
        }
        reply(listAt < kind.size() ? 0x3E : 0x3F, out.toByteArray(), enc);
    }

    /** Makes the phone with this app uid (BleUtils.getOrCreateAppUid) a Bluetooth user, as binding does. */
    public void bindPhone(byte[] uid) {
        appUid = uid;
        if (phone(uid) != null) return;
        User u = new User();
        u.kind = 3;
        u.name = "Phone " + (users(3).size() + 1);
        u.key = uid;
        add(u);
    }

    /** A user added at the lock itself (keypad, reader, sensor); key is its password or number. */
    public User addUser(int kind, String name, String key) {
        User u = new User();
        u.kind = kind;
        u.name = name;
        u.key = key.getBytes(StandardCharsets.US_ASCII);
        add(u);
        return u;
    }

    private void add(User u) {
        u.id = nextId++;
        users.add(u);
    }

    private User phone(byte[] uid) {
        for (User u : users(3)) {
            if (Arrays.equals(u.key, uid)) return u;
        }
        return null;
    }

    /** The user of that kind with the 4-byte id at d[at]; all 0xFF is the next user added. */
    private User user(int kind, byte[] d, int at) {
        long id = ((d[at] & 0xFFL) << 24) | ((d[at + 1] & 0xFF) << 16) | ((d[at + 2] & 0xFF) << 8) | (d[at + 3] & 0xFF);
        if (id == 0xFFFFFFFFL) return next = new User();
        for (User u : users(kind)) {
            if (u.id == id) return u;
        }
        return null;
    }

    private void record(int recordType, User u) {
        Record r = new Record();
        r.type = recordType;
        r.id = u.id;
        r.name = u.name;
        r.time = System.currentTimeMillis() / 1000;
        records.add(r);
    }

    // --- for tests ---

    /** The lock reports a card at the reader: flag 255 with its number (hex), or an error flag 0 to 2. */
    public void reportCard(int flag, String cardHex) {
        byte[] card = bytes(cardHex);
        byte[] data = new byte[2 + card.length];
        data[0] = (byte) flag;
        data[1] = (byte) card.length;
        System.arraycopy(card, 0, data, 2, card.length);
        reply(0x50, data, type == 3);
    }

    /**
     * The lock reports a finger enrolment step: progress 1 to 4 or 129 to 136, an error 0 or 5 to
     * 7, or 255 when done, with the id (hex, 4 bytes) of the finger.
     */
    public void reportFinger(int flag, String fingerHex) {
        byte[] data = new byte[5];
        data[0] = (byte) flag;
        System.arraycopy(bytes(fingerHex), 0, data, 1, 4);
        reply(0x52, data, type == 3);
    }

    /** The lock forgets this phone and tells the app so (link frame command 0x40). */
    public void deletePhone() {
        if (appUid != null) users.remove(phone(appUid));
        notifyApp(0x40, new byte[]{0x01});
    }

    public List<User> users(int kind) {
        List<User> list = new ArrayList<>();
        for (User u : users) {
            if (u.kind == kind) list.add(u);
        }
        return list;
    }

    public List<User> getUsers() { return users; }
    public List<Record> getRecords() { return records; }
    public List<String> getShareKeys() { return shareKeys; }
    public List<byte[]> getWrites() { return writes; }
    public byte[] getOriginKey() { return originKey; }
    public byte[] getSeed() { return seed; }
    public String getAdminPassword() { return adminPassword; }
    public void setAdminPassword(String password) { adminPassword = password; }
    /** Bits of the ability reply (0x4B): password, card, finger, Bluetooth; all four by default. */
    public void setAbility(int bits) { ability = bits; }
    /** Logged in as admin (0x31) and not yet quit (0x4C). */
    public boolean isAdmin() { return admin; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public int getBattery() { return battery; }
    public void setBattery(int percent) { battery = percent; }
    public String getLockVersion() { return lockVersion; }
    public void setLockVersion(String version) { lockVersion = version; }
    public String getBleVersion() { return bleVersion; }
    public void setBleVersion(String version) { bleVersion = version; }
    /** The device type a type 3 lock reports (0x64); its advertised name unless set. */
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String type) { deviceType = type; }
    /** 0x4F while a card is awaited, 0x51 while a finger is enrolled, else -1. */
    public int getEnrolling() { return enrolling; }
    /** The last firmware file sent whole with a matching CRC, else null. */
    public byte[] getFirmware() { return firmware; }
    public boolean isConnected() { return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed(); }

    // --- bytes ---

    private byte[] sessionKey() {
        return aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", originKey, seed);
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data, 0, mode == Cipher.ENCRYPT_MODE ? data.length : data.length / 16 * 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As BleUtils.xorWithUid. */
    private static byte[] xorWithUid(byte[] uid, byte[] seed) {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (seed[i] ^ uid[(seed[i] & 0xFF) % 6]);
        }
        return key;
    }

    private byte[] reversedMac() {
        byte[] b = bytes(mac.replace(":", ""));
        for (int i = 0; i < b.length / 2; i++) {
            byte t = b[i];
            b[i] = b[b.length - 1 - i];
            b[b.length - 1 - i] = t;
        }
        return b;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String text(byte[] lengthPrefixed) {
        return new String(lengthPrefixed, 1, lengthPrefixed[0], StandardCharsets.UTF_8);
    }

    private static byte[] padded(String s, int n) {
        return Arrays.copyOf((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), n);
    }

    private static void writeLE(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i)));
    }

    private static void writeBE(ByteArrayOutputStream out, long v, int n) {
        for (int i = n - 1; i >= 0; i--) out.write((int) (v >> (8 * i)));
    }

    private static long readLE(byte[] b, int at) {
        long v = 0;
        for (int i = Math.min(b.length, at + 4) - 1; i >= at; i--) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
