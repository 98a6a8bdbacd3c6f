/*
 * Builds and parses the byte messages exchanged with the lock, all as static helpers with no
 * shared state. A request starts as an inner frame from buildFrame, may be AES-encrypted, and is
 * cut into link frames by split; replies go the other way through isValidFrame, extractData and
 * the parse methods. User ids pass through userIdBytes and names through nameField before they are
 * framed, and firmware upgrade blocks are cut from the file by copyBlock. Besides the protocol,
 * two helpers keep the gesture-lock flag in preferences, and isResultSuppressed asks the
 * application whether it is in the background.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Frames and payloads of the lock protocol.
 *
 * Link frame (every BLE write and notification): [header, command, data(n)]. header is
 * 0x40 + (1 + n) for a frame that is not the last of its message, 0x80 + (1 + n) for the last.
 * The command byte is the same in every frame of one message. Command 0x0E carries AES-ECB
 * ciphertext of one inner frame.
 *
 * Inner frame (the payload builders below return these): [0xA6, 0x00, 0x00, cmd, len, data(len),
 * check], len + 6 bytes, where check is the XOR of all bytes before it. A common reply has cmd
 * 0x80 and data [answered cmd, 1 on success / 0 on failure, ...].
 *
 * An encrypted command's payload is AES-encrypted and cut with splitIntoPackets. A plain
 * EncryptCommand payload goes out as one raw write, the inner frame as it is.
 *
 * User ids: the screens count users from "0001", the lock from 0, so id "0001" is sent as 0.
 * "ffff" means the next user added and is sent as all 0xFF bytes. An id takes 2 bytes big-endian
 * for lock types 1 and 2, 4 bytes for type 3.
 */
public class CommandFactory {

    /**
     * Advertised names. A name containing TYPEn_CONTAINS or equal to TYPEn_EXACT is lock type n;
     * a scan only picks names that contain TYPE1_EXACT or equal TYPE2_EXACT or TYPE3_EXACT.
     */
    public static final String TYPE1_CONTAINS = "VL1-";
    public static final String TYPE1_EXACT = "VLOCK1";
    public static final String TYPE2_CONTAINS = "VL2-";
    public static final String TYPE2_EXACT = "VLOCK2";
    public static final String TYPE3_CONTAINS = "VL3-";
    public static final String TYPE3_EXACT = "VLOCK3S";
    /**
     * A type 1 or 2 name containing one of these is an NB lock.
     */
    public static final String NB_NAME = "VLOCK1NB";
    public static final String NB_NAME_ALT = "VL1-NB";
    /**
     * A type 3 name containing this is stored with encryption on.
     */
    public static final String encryptNameFlag = "3S";

    /** Data bytes per link frame at the default MTU: 20 - header - command. */
    private static final int PACKET_DATA_SIZE = 18;
    /** Data bytes per link frame after the MTU request: the most a non-last header can count. */
    private static final int FRAME_DATA_SIZE = 62;
    /** File bytes in one upgrade block; block numbers count steps of BLOCK_STEP bytes. */
    private static final int BLOCK_SIZE = 128;
    private static final int BLOCK_STEP = 32;

    /**
     * Cuts a message into link frames of at most 20 bytes: [header, cmd, up to 18 bytes].
     */
    public static ArrayList<byte[]> splitIntoPackets(byte[] cipher, int cmd) {
        // At 18 data bytes each frame is 20 bytes. A 32-byte cipher gives a non-last frame with
        // header 0x40 + 19 = 0x53 and 18 bytes, then a last frame with header 0x80 + 15 = 0x8F and
        // 14 bytes.
        return split(cipher, cmd, PACKET_DATA_SIZE);
    }

    /**
     * As splitIntoPackets, for the larger MTU: [header, cmd, up to 62 bytes].
     */
    public static ArrayList<byte[]> splitIntoFrames(byte[] cipher, int cmd) {
        // A full non-last frame gets header 0x40 + 63 = 0x7F, the top of the 0x40 range, so a
        // larger chunk would spill into the 0x80 last-frame range.
        return split(cipher, cmd, FRAME_DATA_SIZE);
    }

    /**
     * Walks the data in steps of size; only the final chunk, which may be shorter, reaches
     * data.length and gets the last-frame flag. Empty data gives an empty list, so a caller taking
     * get(0) needs at least one byte.
     */
    private static ArrayList<byte[]> split(byte[] data, int cmd, int size) {
        ArrayList<byte[]> frames = new ArrayList<>();
        for (int start = 0; start < data.length; start += size) {
            int n = Math.min(size, data.length - start);
            byte[] chunk = new byte[n];
            System.arraycopy(data, start, chunk, 0, n);
            byte[] frame = new byte[n + 2];
            // start + n >= data.length holds only for the final chunk, so every earlier frame
            // carries 0x40 and the receiver knows more is coming.
            frame[0] = buildHeader(chunk, start + n >= data.length);
            frame[1] = (byte) cmd;
            System.arraycopy(chunk, 0, frame, 2, n);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * Header byte of a link frame carrying payload: 0x80 + (1 + n) when last, else 0x40 + (1 + n).
     */
    public static byte buildHeader(byte[] payload, boolean last) {
        // The 1 counts the command byte; payload is the chunk alone, without header or command.
        // For 18 bytes, not last: 0x40 + 19 = 0x53.
        return (byte) ((last ? 0x80 : 0x40) + 1 + payload.length);
    }

    /**
     * Inner frame [0xA6, 0x00, 0x00, cmd, len, data(len), check].
     */
    public static byte[] buildFrame(int cmd, byte[] data) {
        // Five bytes go in front of the data (start, two zeros, cmd, len) and one check byte after
        // it. The two zero bytes are simply the array's default values.
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xA6;
        frame[3] = (byte) cmd;
        // len is a single byte. The largest data built in this class is 131 bytes (an upgrade
        // block with status), so it fits.
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        // The check is computed over every byte before it. For the quit admin frame [0xA6, 0, 0,
        // 0x4C, 0] it is 0xA6 ^ 0x4C = 0xEA.
        frame[frame.length - 1] = checkByte(frame, frame.length - 1);
        return frame;
    }

    /**
     * XOR of the first length bytes. Over a whole valid frame, including its check byte, the XOR
     * comes to 0.
     */
    private static byte checkByte(byte[] frame, int length) {
        byte check = 0;
        for (int i = 0; i < length; i++) {
            check ^= frame[i];
        }
        return check;
    }

    /**
     * True for a whole inner frame: start byte 0xA6, length len + 6 and a matching check byte.
     */
    public static boolean isValidFrame(byte[] frame) {
        // The null and short-length tests come first, so frame[4] is read only when it exists.
        if (frame == null || frame.length < 6 || frame[0] != (byte) 0xA6) {
            return false;
        }
        // The length must match exactly, so a cut frame or one with trailing bytes is refused. For
        // example, len 6 needs exactly 12 bytes.
        if (frame.length != (frame[4] & 0xFF) + 6) {
            return false;
        }
        return frame[frame.length - 1] == checkByte(frame, frame.length - 1);
    }

    /**
     * For a common reply: data[1] (byte 6 of the frame) is 1.
     */
    public static boolean isSuccess(byte[] frame) {
        // Needs at least 7 bytes. Neither the start byte, the check byte nor the answered cmd at
        // frame[5] is looked at here.
        return frame != null && frame.length > 6 && frame[6] == 1;
    }

    /**
     * The data of an inner frame. Bytes that are not an inner frame are returned as they are.
     */
    public static byte[] extractData(byte[] frame) {
        // Null, short input or input without 0xA6 comes back as the same reference, not a copy.
        if (frame == null || frame.length < 6 || frame[0] != (byte) 0xA6) {
            return frame;
        }
        // Taking the minimum with frame.length - 6 keeps the copy inside the array when len claims
        // more than arrived. For example, len 10 in a 12-byte frame copies only 6 bytes.
        int length = Math.min(frame[4] & 0xFF, frame.length - 6);
        byte[] data = new byte[length];
        System.arraycopy(frame, 5, data, 0, length);
        return data;
    }

    /**
     * One user of a type 3 list reply (0x3E / 0x3F), len (42) bytes from offset:
     * [type, id(4, big-endian), nameLen, name(16), keyData(6), mode, start(4, LE seconds),
     * end(4, LE seconds), startTime(2, BCD hh mm), endTime(2, BCD hh mm), week mask].
     */
    public static UserInfo parseRecord(byte[] frame, int offset, int len) {
        // A new formatter is made on each call, in the phone's default time zone, so no formatter
        // instance is shared between calls.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UserInfo userInfo = new UserInfo();
        userInfo.setKeyType(frame[offset]);
        // The lock counts users from 0, so a stored 0 becomes user 1 on the screens.
        long id = BleUtils.readUInt32BE(frame, offset + 1) + 1;
        // Padding to four digits: id 12 becomes "  12" and then "0012". An id above 9999 keeps all
        // of its digits.
        userInfo.setUserId(String.format("%4s", Long.toString(id)).replace(" ", "0"));
        // nameLen is capped at 16, so the name read never leaves the 16-byte name field even if
        // the lock sends a larger length.
        int nameLength = Math.min(frame[offset + 5] & 0xFF, 16);
        userInfo.setUserName(BleUtils.bytesToCString(frame, offset + 6, offset + 6 + nameLength));
        StringBuilder keyData = new StringBuilder();
        // Bytes offset + 22 to offset + 27 become 12 hex digits. The key bytes are stored in the
        // mac address field.
        for (int i = offset + 22; i < offset + 28; i++) {
            keyData.append(String.format("%02x", frame[i] & 0xFF));
        }
        userInfo.setMacAddress(keyData.toString());
        // This is a signed byte. Any nonzero mode counts as period enabled, not only 1.
        int mode = frame[offset + 28];
        // Seconds are turned into milliseconds for Date. The multiplication is done in long, so a
        // large seconds value does not overflow.
        long start = readUInt32LE(frame, offset + 29) * 1000;
        long end = readUInt32LE(frame, offset + 33) * 1000;
        userInfo.setValidFrom(mode);
        userInfo.setPeriodEnabled(mode != 0);
        userInfo.setStartDate(format.format(new Date(start)));
        userInfo.setEndDate(format.format(new Date(end)));
        // The daily times, "HH:mm", where ValidPeriodManageActivity reads them.
        userInfo.setPassword(BleUtils.bitsToTimeString(frame[offset + 38], frame[offset + 37]));
        userInfo.setRemark(BleUtils.bitsToTimeString(frame[offset + 40], frame[offset + 39]));
        // With len 42, offset + len - 1 is offset + 41, the week mask byte.
        userInfo.setPeriodType(frame[offset + len - 1] & 0xFF);
        // Not valid means expired: past its end. A key that starts later is still valid.
        userInfo.setValid(mode == 0 || System.currentTimeMillis() <= end);
        return userInfo;
    }

    private static long readUInt32LE(byte[] bytes, int start) {
        // Only the top byte is cast to long before its shift. The lower three bytes stay within 24
        // bits, so the result is never negative. For example, [0x10, 0x27, 0, 0] gives 10000.
        return ((bytes[start] & 0xFF) | (bytes[start + 1] & 0xFF) << 8 | (bytes[start + 2] & 0xFF) << 16
                | (long) (bytes[start + 3] & 0xFF) << 24);
    }

    /**
     * True when a login password is present.
     */
    public static boolean hasPassword(String password) {
        return password != null && password.length() > 0;
    }

    /**
     * Verify after adding a type 3 lock, one complete write:
     * [0x91, 0x0E, AES(inner frame 0x11 [uid(6)], aesKey) (16 bytes)].
     */
    public static byte[] buildVerifyCommand(Context context, byte[] aesKey) throws Exception {
        // The inner frame is 6 + 6 = 12 bytes and its cipher is the 16 bytes named above. That is
        // under 18, so splitIntoPackets gives exactly one frame with header 0x91, and get(0) is
        // the whole message.
        byte[] cipher = BleUtils.aesEncrypt(buildFrame(0x11, getDeviceSeed(context)), aesKey);
        return splitIntoPackets(cipher, 0x0E).get(0);
    }

    /**
     * The app's 6-byte uid, which identifies this phone to a lock.
     */
    public static byte[] getDeviceSeed(Context context) {
        return BleUtils.getOrCreateAppUid(context);
    }

    /**
     * Open the door (0x20). Encrypted: inner frame 0x20 [uid(6)]. Plain: uid(6) alone, which
     * HeaderCommand sends as [header, 0x11, uid(6)]. The reply is 0x21 (see parseKeys).
     */
    public static byte[] buildUnlockData(Context context, boolean encrypted) {
        byte[] uid = getDeviceSeed(context);
        // In plain mode the uid goes out with no inner frame, start byte or check byte.
        return encrypted ? buildFrame(0x20, uid) : uid;
    }

    /**
     * Remove the lock (0x12): [uid(6)]. Answered by a common reply.
     */
    public static byte[] buildUnlockData(Context context) {
        return buildFrame(0x12, getDeviceSeed(context));
    }

    /**
     * Lock version of a type 3 lock (0x60): no data. Reply 0x62: [version text, up to 27 bytes].
     */
    public static byte[] buildThirdLockVersionRequest() {
        return buildFrame(0x60, new byte[0]);
    }

    /**
     * Lock version (0x63): no data. Reply: common reply [0x61, 1, version text].
     */
    public static byte[] buildLockVersionRequest() {
        return buildFrame(0x63, new byte[0]);
    }

    /**
     * Device type of a type 3 lock (0x64): no data. Reply 0x64: [len, type text(len)].
     */
    public static byte[] buildDeviceTypeRequest() {
        return buildFrame(0x64, new byte[0]);
    }

    /**
     * BLE module version, a raw link frame [0x81, 0x05]. Reply command 0x05: 27 bytes of text.
     */
    public static byte[] buildBleVersionRequest() {
        // 0x81 is the last-frame header counting only the command byte (0x80 + 1), since this
        // request has no data.
        return new byte[]{(byte) 0x81, 0x05};
    }

    /**
     * The text after the first two data bytes of a lock version reply.
     */
    public static String parseLockVersion(byte[] frame) {
        byte[] data = extractData(frame);
        // Data of two bytes or fewer has no text after [answered cmd, result], so the result is an
        // empty string rather than null.
        if (data == null || data.length <= 2) {
            return "";
        }
        return BleUtils.bytesToCString(data, 2, data.length);
    }

    /**
     * Keys in a reply: [count, key(6) x count], each key as 12 hex digits. After a battery reply
     * (0x21 data [status, battery, count, keys...]) the list starts at data[2]. An inner frame is
     * read through its data. Null when there is no count byte.
     */
    public static ArrayList<String> parseKeys(byte[] bytes, boolean afterBattery) {
        byte[] data = extractData(bytes);
        // After a battery reply, data[0] is the status and data[1] the battery, so the count sits
        // at data[2].
        int offset = afterBattery ? 2 : 0;
        // Null means there was no count byte at all. An empty list means the count was 0 or no
        // whole key followed.
        if (data == null || data.length <= offset) {
            return null;
        }
        ArrayList<String> keys = new ArrayList<>();
        int count = data[offset] & 0xFF;
        // The loop stops at whichever comes first: count, or the end of the data. With count 2 and
        // offset 0 it needs 13 bytes; with only 10 bytes it returns one key.
        for (int i = 0; i < count && offset + 1 + (i + 1) * 6 <= data.length; i++) {
            StringBuilder key = new StringBuilder();
            for (int j = offset + 1 + i * 6; j < offset + 1 + (i + 1) * 6; j++) {
                key.append(String.format("%02x", data[j] & 0xFF));
            }
            keys.add(key.toString());
        }
        return keys;
    }

    /**
     * Battery voltage of a 0x21 reply: data[1] in tenths of a volt (a type 3 lock sends a low
     * battery flag there instead). framed tells whether bytes is an inner frame.
     */
    public static double parseVoltage(byte[] bytes, boolean framed) {
        byte[] data = framed ? extractData(bytes) : bytes;
        // data[1] is read as unsigned tenths of a volt. For example, 0x2A = 42 gives 4.2.
        return (data[1] & 0xFF) / 10.0;
    }

    /**
     * Unlock methods the lock supports (0x4A): [flag]. Reply 0x4B: [bits: password, card,
     * finger, Bluetooth].
     */
    public static byte[] buildAbilityRequest(int flag) {
        return buildFrame(0x4A, new byte[]{(byte) flag});
    }

    /**
     * Quit admin mode (0x4C): no data.
     */
    public static byte[] buildQuitAdmin() {
        return buildFrame(0x4C, new byte[0]);
    }

    /**
     * New admin password (0x32): [len, password ASCII].
     */
    public static byte[] buildResetPassword(String password) {
        // The length prefix is one byte, and the bytes come from the platform default charset.
        return buildFrame(0x32, lengthPrefixed(password.getBytes()));
    }

    /**
     * Admin login (0x31): [len, password ASCII].
     */
    public static byte[] buildLogin(String password) {
        return buildFrame(0x31, lengthPrefixed(password.getBytes()));
    }

    /**
     * A command with no data: next list page (0x35 / 0x3E), records (0x23), end of an upgrade
     * (0x74), and the cancel of a card (0x4F) or finger (0x51) read.
     */
    public static byte[] buildSimplePayload(byte cmd) {
        return buildFrame(cmd, new byte[0]);
    }

    /**
     * Start reading a card (0x4F): [flag]. Reply 0x50: [result, len, card number(len)].
     */
    public static byte[] buildCardCommand(int cmd, int flag) {
        return buildFrame(cmd, new byte[]{(byte) flag});
    }

    /**
     * Start reading a finger (0x51): [step]. Reply 0x52: [result, finger id(4)].
     */
    public static byte[] buildFingerPayload(int cmd, byte step) {
        return buildFrame(cmd, new byte[]{step});
    }

    /**
     * First page of the user list (0x34, or 0x3D for type 3): [user type].
     */
    public static byte[] buildUserListQuery(int cmd, int userType) {
        return buildFrame(cmd, new byte[]{(byte) userType});
    }

    /**
     * Room for another password? (0x53): [flag]. Reply 0x54 (0xFF: yes).
     */
    public static byte[] createClearAllCommand(int cmd, int flag) {
        return buildFrame(cmd, new byte[]{(byte) flag});
    }

    /**
     * Delete a user (0x38): [user type, id].
     */
    public static byte[] buildDeleteUserData(int userType, String userId, int deviceType) {
        byte[] id = userIdBytes(userId, deviceType);
        byte[] data = new byte[1 + id.length];
        data[0] = (byte) userType;
        System.arraycopy(id, 0, data, 1, id.length);
        return buildFrame(0x38, data);
    }

    /**
     * Rename a user (0x37): [user type, id, nameLen, name(16, UTF-8, zero padded)].
     */
    public static byte[] buildModifyUserData(int userType, String userId, String name, int deviceType) {
        byte[] id = userIdBytes(userId, deviceType);
        byte[] nameField = nameField(name);
        byte[] data = new byte[1 + id.length + nameField.length];
        data[0] = (byte) userType;
        System.arraycopy(id, 0, data, 1, id.length);
        System.arraycopy(nameField, 0, data, 1 + id.length, nameField.length);
        return buildFrame(0x37, data);
    }

    /**
     * Add a user (0x33): [user type, nameLen, name(16, UTF-8, zero padded), keyLen, key]. The key
     * is the password's ASCII digits for type 0, otherwise the card number or finger id given in
     * hex.
     */
    public static byte[] buildAddUserCommand(int userType, String name, String keyData) {
        byte[] nameField = nameField(name);
        // Type 0 sends the text as it is, so "1234" becomes 31 32 33 34. Other types read the text
        // as hex, so "0a1b" becomes 0x0A 0x1B.
        byte[] key = userType == 0 ? keyData.getBytes() : hexToBytes(keyData);
        // The sizes are 1 (type) + 17 (name field) + 1 (key length) + key. The key length byte
        // goes right after the name field.
        byte[] data = new byte[1 + nameField.length + 1 + key.length];
        data[0] = (byte) userType;
        System.arraycopy(nameField, 0, data, 1, nameField.length);
        data[1 + nameField.length] = (byte) key.length;
        System.arraycopy(key, 0, data, 2 + nameField.length, key.length);
        return buildFrame(0x33, data);
    }

    /**
     * Validity of a user (0x3C, type 3 locks): [user type, id(4), mode (0 always, 1 in period),
     * start(4, LE seconds), end(4, LE seconds), startTime(2, BCD hh mm), endTime(2, BCD hh mm),
     * week mask (convertWeek)]. startTime and endTime are "HH:mm".
     */
    public static byte[] buildValidPeriodData(int userType, String userId, int mode, Date start, Date end,
                                              String startTime, String endTime, String week) {
        // 19 = type 1 + id 4 + mode 1 + start 4 + end 4 + two times of 2 + week 1.
        byte[] data = new byte[19];
        data[0] = (byte) userType;
        // The id always takes 4 bytes here, because deviceType 3 is passed to userIdBytes.
        System.arraycopy(userIdBytes(userId, 3), 0, data, 1, 4);
        data[5] = (byte) mode;
        // Milliseconds are turned into whole seconds, and the low 4 bytes are written
        // little-endian.
        System.arraycopy(BleUtils.longToBytesLE(4, start.getTime() / 1000), 0, data, 6, 4);
        System.arraycopy(BleUtils.longToBytesLE(4, end.getTime() / 1000), 0, data, 10, 4);
        System.arraycopy(BleUtils.parseTimeToBytes(startTime), 0, data, 14, 2);
        System.arraycopy(BleUtils.parseTimeToBytes(endTime), 0, data, 16, 2);
        data[18] = (byte) convertWeek(week);
        return buildFrame(0x3C, data);
    }

    /**
     * Week days "1 3 5" (1 is Sunday) to a mask with bit (day - 1) set, here 0x15. Other numbers,
     * such as the default "00000000", set nothing.
     */
    public static int convertWeek(String week) {
        int mask = 0;
        // Repeated spaces give empty tokens, and those fail the length test. A day given twice
        // sets its bit only once; for example, "7" sets bit 6, which is 0x40.
        for (String day : week.trim().split(" ")) {
            if (day.length() == 1 && day.charAt(0) >= '1' && day.charAt(0) <= '7') {
                mask |= 1 << (day.charAt(0) - '1');
            }
        }
        return mask;
    }

    /**
     * Query the unlock pattern (0x41): no data. Reply 0x42: [mode].
     */
    public static byte[] createPatternQuery() {
        return buildFrame(0x41, new byte[0]);
    }

    /**
     * Set the unlock pattern (0x40): [mode].
     */
    public static byte[] createPatternSet(byte mode) {
        return buildFrame(0x40, new byte[]{mode});
    }

    /**
     * Records (0x22): [search type, uid(6), card id ASCII]. Replies 0x23 (more) and 0x24 (last):
     * [flag, records of 25 bytes: type, time(4, LE seconds), id(4, LE), name(16)].
     */
    public static byte[] createRecordPayload(Context context, byte searchType, String cardId) {
        byte[] uid = getDeviceSeed(context);
        // A null cardId adds no bytes, so the data is then just [search type, uid].
        byte[] card = cardId == null ? new byte[0] : cardId.getBytes();
        byte[] data = new byte[1 + uid.length + card.length];
        data[0] = searchType;
        System.arraycopy(uid, 0, data, 1, uid.length);
        System.arraycopy(card, 0, data, 1 + uid.length, card.length);
        return buildFrame(0x22, data);
    }

    /**
     * True while the app is not in the foreground; RecordActivity then shows no result dialog.
     */
    public static boolean isResultSuppressed() {
        return Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance());
    }

    /**
     * Upgrade start (0x70): [size(4, LE), crc(2, LE), part (1 both, 2 lock, 3 BLE)]. Reply 0x71:
     * data[2] is the lock status that the blocks repeat.
     */
    public static byte[] buildUpgradeStartPacket(byte[] size, byte[] crc, byte part) {
        // With a 4-byte size and a 2-byte crc the data is 7 bytes. The caller passes both already
        // in little-endian order.
        byte[] data = new byte[size.length + crc.length + 1];
        System.arraycopy(size, 0, data, 0, size.length);
        System.arraycopy(crc, 0, data, size.length, crc.length);
        data[data.length - 1] = part;
        return buildFrame(0x70, data);
    }

    /**
     * Upgrade block (0x72): [block number(2, LE), 128 bytes of the file from block * 32, zero
     * padded at its end]. Reply 0x73: [the block number received(2, LE)]; LockInfoActivity sends
     * the block 4 on, as 4 steps of 32 bytes make a block.
     */
    public static byte[] buildDataPacket(int cmd, byte[] file, long block) {
        // The data is 2 + 128 = 130 bytes, so the inner frame is 136 bytes.
        byte[] data = new byte[2 + BLOCK_SIZE];
        System.arraycopy(BleUtils.longToBytesLE(2, block), 0, data, 0, 2);
        copyBlock(file, block, data, 2);
        return buildFrame(cmd, data);
    }

    /**
     * As buildDataPacket with the lock status after the block number:
     * [block number(2, LE), status, 128 bytes].
     */
    public static byte[] buildDataPacketWithStatus(int cmd, byte[] file, long block, int status) {
        // Here the data is 131 bytes, and the status sits at data[2], before the file bytes.
        byte[] data = new byte[3 + BLOCK_SIZE];
        System.arraycopy(BleUtils.longToBytesLE(2, block), 0, data, 0, 2);
        data[2] = (byte) status;
        copyBlock(file, block, data, 3);
        return buildFrame(cmd, data);
    }

    private static void copyBlock(byte[] file, long block, byte[] data, int at) {
        // The block number counts 32-byte steps. Block 4 starts at file byte 128. For a 300-byte
        // file, block 8 starts at 256, copies 44 bytes and leaves the remaining 84 as zero. A
        // block starting past the end stays all zero.
        long start = block * BLOCK_STEP;
        if (start < file.length) {
            int n = (int) Math.min(BLOCK_SIZE, file.length - start);
            System.arraycopy(file, (int) start, data, at, n);
        }
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) of the bytes, low byte first.
     */
    public static byte[] calculateCrc(ArrayList<Byte> bytes) {
        int crc = 0xFFFF;
        for (Byte b : bytes) {
            // Each byte is fed into the high 8 bits of the register before its 8 shifts.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // When the top bit is set, shift and XOR with the polynomial; otherwise only
                // shift.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                // The mask keeps the register at 16 bits, since an int shift would otherwise grow
                // it past them.
                crc &= 0xFFFF;
            }
        }
        // The low byte comes first. For example, a crc of 0x1234 is returned as [0x34, 0x12].
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    /**
     * Whether the gesture lock guards the app ("DECRYPT_APP" preferences, off by default).
     */
    public static boolean isDefaultKeyEnabled(Context context) {
        return context.getSharedPreferences("DECRYPT_APP", Context.MODE_PRIVATE).getBoolean("DEFAULT_KEY", false);
    }

    public static void setDefaultKeyEnabled(Context context, boolean enabled) {
        // commit writes synchronously before returning, so a read right after it sees the new
        // value.
        SharedPreferences.Editor editor = context.getSharedPreferences("DECRYPT_APP", Context.MODE_PRIVATE).edit();
        editor.putBoolean("DEFAULT_KEY", enabled);
        editor.commit();
    }

    private static byte[] userIdBytes(String userId, int deviceType) {
        byte[] id = new byte[deviceType == 3 ? 4 : 2];
        // The screens count users from 1 and the lock from 0. "0001" becomes 0 and "0012" becomes
        // 11, while "ffff" in any letter case becomes -1. Text that is not a number makes
        // Long.parseLong throw NumberFormatException.
        long value = "ffff".equalsIgnoreCase(userId) ? -1 : Long.parseLong(userId.trim()) - 1;
        for (int i = 0; i < id.length; i++) {
            // The bytes are written big-endian. For type 3, "0002" gives [0, 0, 0, 1]; for types 1
            // and 2, "0012" gives [0, 0x0B]. The value -1 gives 0xFF in every byte.
            id[i] = (byte) (value >> (8 * (id.length - 1 - i)));
        }
        return id;
    }

    /**
     * [nameLen, name(16)]: the UTF-8 name cut to 16 bytes and zero padded.
     */
    private static byte[] nameField(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        // The count is capped at 16 bytes, so a longer UTF-8 name is cut to fit the fixed field.
        int length = Math.min(bytes.length, 16);
        // The field is always 17 bytes. Bytes after the name stay zero as padding.
        byte[] field = new byte[17];
        field[0] = (byte) length;
        System.arraycopy(bytes, 0, field, 1, length);
        return field;
    }

    private static byte[] lengthPrefixed(byte[] bytes) {
        byte[] data = new byte[bytes.length + 1];
        // The length prefix holds only one byte, so it counts up to 255.
        data[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return data;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits make one byte, read from the front. For example, "0a1b" gives [0x0A,
            // 0x1B].
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
