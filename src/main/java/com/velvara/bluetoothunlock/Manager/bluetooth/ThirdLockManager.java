/*
 * Runs the app side of a BLE lock protocol. Outgoing PacketSplitter commands become encrypted
 * packet lists sent through a BleConnection, and incoming frames become Android broadcasts that
 * screens listen for. Each device has an origin key that the lock sends once; it is stored
 * AES-encrypted and Base64-encoded in SharedPreferences. Whenever a session key is needed, that
 * key is read back and used to decrypt seedKey, giving aesKey. Incoming data enters through
 * onDataReceived, which refreshes aesKey and routes by cmd. Encrypted frames pass through
 * parseEncryptedData and then to parseDecryptCommonData or parseDecryptData according to byte 3.
 */
package com.velvara.bluetoothunlock.Manager.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.NamedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Aes256Utiles;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;
import com.velvara.bluetoothunlock.Utils.PrefsUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single shared instance whose fields (device, seedKey, aesKey, packets, queues) hold the state of
 * the current exchange, so every caller sees and changes the same values.
 */
public class ThirdLockManager extends BaseTask {
    private BluetoothDevice device;
    private static ThirdLockManager instance;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Static, so the last context passed to setContext serves every instance; all broadcasts and
     * preference reads and writes go through it.
     */
    private static Context appContext;
    private BleConnection listener;
    /**
     * Computed once when the class is initialized, from the string returned by
     * Aes256Utiles.getEncryptCode().
     */
    public static byte[] encryptCode = Aes256Utiles.getEncryptCode().getBytes();

    private ThirdLockManager(Context context) {
        setContext(context);
    }

    /**
     * The context is used only on the first call that creates the instance; later calls return the
     * existing instance and do not apply their argument.
     */
    public static synchronized ThirdLockManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ThirdLockManager.class) {
                if (instance == null) {
                    instance = new ThirdLockManager(context);
                }
            }
        }
        return instance;
    }

    //根据deviceSN存储密钥
    private void saveOriginKey(String deviceSn, byte[] originKey) throws Exception {
        // The preference file is cleared before writing, so a null originKey leaves it empty and
        // getSavedOriginKey then returns null for this device.
        PrefsUtils.clearPreferences(appContext, deviceSn + "origin_key_new");
        SharedPreferences settings = appContext.getSharedPreferences(deviceSn + "origin_key_new", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (originKey != null) {
            // The key is encrypted with the app's local key before it is stored; getSavedOriginKey
            // reverses this with the same local key.
            byte[] debiceEncrypt = BleUtils.aesEncrypt(originKey, Aes256Utiles.getLocalKey(appContext).getBytes());
            String originKeyEncryped = new String(Base64.encode(debiceEncrypt, Base64.DEFAULT));
            editor.putString("origin_key", originKeyEncryped);
            // commit writes synchronously, so the key is already readable when onDataReceived
            // calls getSavedOriginKey straight after resolveOriginKey.
            editor.commit();
        }
    }

    @Override
    public void parseDecryptCommonData(byte[] result) {
        Logger.log("ThirdLockManager", "parseDecryptCommonData");
        BleUtils.logFrameHex(result);
        int cmd = result[5] & 0xFF;
        boolean success;
        Intent intent = new Intent("action_ble_return_data");
        switch (cmd) {
            case 0x11:

                //上传绑定成功信息
                Ble4thApplication.getInstance().isVerifying = false;
                // Ending a bind clears both application flags. The bean below is built from
                // this.device, so onDataReceived must have set it first.
                Ble4thApplication.getInstance().isPendingUnlock = false;
                success = CommandFactory.isSuccess(result);
                DeviceBean bean = new DeviceBean();
                bean.setLockName(appContext.getResources().getString(R.string.default_name));
                bean.setDeviceType(BleUtils.getDeviceTypeByName(this.device.getName()));
                bean.setMacAddress(this.device.getAddress());
                bean.setEncryption(this.device.getName().contains(CommandFactory.encryptNameFlag));
                // The new lock's sort position equals the current device count, so with 3 saved
                // devices it gets 3 and lists after them.
                bean.setKeySort(DeviceDatabase.getInstance().getAllDevices().size());
                bean.setShakeToOpen(true);//默认开启摇晃开锁
                // Encrypted bind results use command 0x11, while the plain bind in onDataReceived
                // broadcasts command 1.
                intent.putExtra("command", 0x11);
                intent.putExtra("bind_data", bean);
                intent.putExtra("bind_result", success);
                appContext.sendBroadcast(intent);
                return;
            // 0x24 in a common frame is dropped without any broadcast.
            case 0x24:
                return;
            case 0x4C:
                handleQuit(result);
                return;
            case 0x31:
            // These replies go to the user-management action rather than action_ble_return_data.
            case 0x40:
                success = CommandFactory.isSuccess(result);
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", cmd);
                intent.putExtra("result_boolean", success);
                appContext.sendBroadcast(intent);
                return;
            case 0x61:
                success = CommandFactory.isSuccess(result);
                intent.putExtra("command", 0x61);
                // Only the command is set here; the tail adds result_boolean and return_data on
                // action_ble_return_data.
                break;
            case 0x94:
                intent.putExtra("command", cmd);
                intent.putExtra("return_data", device.getAddress());
                // Success here comes from byte 6 equal to 0x01, not from CommandFactory.isSuccess,
                // and it switches BluetoothLockManager's auto-reconnect on or off to match.
                success = (result[6] & 0xFF) == 0x01;
                if (success) {
                    intent.putExtra("result_boolean", true);
                    BluetoothLockManager.getInstance().setAutoReconnect(true);
                } else {
                    intent.putExtra("result_boolean", false);
                    BluetoothLockManager.getInstance().setAutoReconnect(false);
                }
                appContext.sendBroadcast(intent);
                return;
            default:
                Logger.log("ThirdLockManager", "parseDataEncryption error ");
                success = CommandFactory.isSuccess(result);
                // The action is switched to user management, but the broadcast is still sent by
                // the shared tail below.
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", cmd);
                break;
        }
        intent.putExtra("result_boolean", success);
        intent.putExtra("return_data", result);
        appContext.sendBroadcast(intent);
    }

    /**
     * Entry point for data from the link, with cmd chosen by the caller. It records the device
     * and, if an origin key is stored for its address, refreshes aesKey by decrypting seedKey with
     * that key. A failed refresh is only logged, and the previous aesKey stays in place.
     */
    public void onDataReceived(byte[] data, int cmd, BluetoothDevice device) throws Exception {
        this.device = device;
        byte[] savedOriginKey = getSavedOriginKey(this.device.getAddress());
        if (savedOriginKey != null) {
            try {
                aesKey = BleUtils.aesDecrypt(seedKey, savedOriginKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent;
        switch (cmd) {
            case 0x22:
                // Plain bind result: always broadcast as command 1 with result_boolean true.
                DeviceBean bean = new DeviceBean();
                bean.setLockName(appContext.getResources().getString(R.string.default_name));
                bean.setDeviceType(BleUtils.getDeviceTypeByName(this.device.getName()));
                bean.setMacAddress(this.device.getAddress());
                bean.setEncryption(this.device.getName().contains(CommandFactory.encryptNameFlag));
                bean.setKeySort(DeviceDatabase.getInstance().getAllDevices().size());
                bean.setShakeToOpen(true);//默认开启摇晃开锁
                intent = new Intent("action_ble_return_data");
                intent.putExtra("command", 1);
                intent.putExtra("bind_data", bean);
                intent.putExtra("result_boolean", true);
                appContext.sendBroadcast(intent);
                return;

            case 0x06: //获取原始密钥
                // The device address serves as the SN that names the preference file holding its
                // key.
                String deviceSn = this.device.getAddress();//锁的SN信息
                if (deviceSn != null && !deviceSn.equals("") && data.length > 2) {
                    Logger.log("ThirdLockManager", "CMD_GET_KEY_SEED");
                    // Stores a fresh key when data[0] is 0x01; otherwise it falls back to the
                    // stored one.
                    byte[] originKey = resolveOriginKey(deviceSn, data);
                    byte[] savedKey = getSavedOriginKey(deviceSn);
                    // The verify command is sent only when a key is stored. A key received in this
                    // same frame already passes this check because saveOriginKey commits
                    // synchronously.
                    if (savedKey != null) {
                        try {
                            aesKey = BleUtils.aesDecrypt(seedKey, originKey);
                            byte[] cmds = CommandFactory.buildVerifyCommand(appContext, aesKey);
                            if (listener != null) {
                                listener.sendBytes(cmds);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;

            case 0x0E:
                // Encrypted payload, decrypted with the aesKey refreshed at the top of this
                // method.
                parseEncryptedData(data);
                return;

            case 0x0D:
                // Only 0x0D frames with 0x73 at byte 3 are forwarded, under command 0x73 on the
                // user-management action; all others are dropped.
                if ((data[3] & 0xFF) == 0x73) {
                    cmd = data[3] & 0xFF;
                    intent = new Intent("android.intent.action.user_manager");
                } else return;
                break;

            default:
                intent = new Intent("action_ble_return_data");
                break;
        }
        // Shared tail for 0x0D and unknown commands: the raw data is forwarded with result_boolean
        // always true.
        intent.putExtra("command", cmd);
        intent.putExtra("return_data", data);
        intent.putExtra("result_boolean", true);
        appContext.sendBroadcast(intent);
    }

    public void broadcastBleError(PacketSplitter cmd) {
        Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
        intent.putExtra("key_error", 2);
        // For type 0x0E the status is reported as the command; otherwise the type is. return_data
        // carries getName, which elsewhere is looked up as a MAC address.
        intent.putExtra("command", cmd.getType() == 0x0E ? cmd.getStatus() : cmd.getType());
        intent.putExtra("return_data", cmd.getName());
        intent.putExtra("result_boolean", false);
        appContext.sendBroadcast(intent);
    }

    public void setListener(BleConnection listener) {
        this.listener = listener;
    }

    @Override
    public void dispatchCommand(PacketSplitter command) {
        if (command == null) {

        } else {
            ArrayList<byte[]> cmds = buildInteractiveCommand(command);
            switch (command.getCommandCode()) {
                case 0x01:
                    // Sending 0x01 clears awaitingReply before the packets go out.
                    awaitingReply = false;
                    if (listener != null) {
                        listener.sendPackets(cmds);
                    }
                    break;

                case 0x0A:
                    sendRecordCommand(command);
                    break;

                case 0x31:
                    cmds = buildRecordCommands((NamedCommand) command);
                    if (listener != null) {
                        listener.sendPackets(cmds);
                    }
                    break;
                default:
                    if (listener != null) {
                        listener.sendPackets(cmds);
                    }
            }
        }
    }

    /**
     * Splits a command into encrypted packets. Device type 0x03 uses aesKey; other types use the
     * app UID XORed with seedKey. Returns an empty list when the device is not in the database,
     * and null when aesKey is missing or any step throws.
     */
    private ArrayList<byte[]> buildInteractiveCommand(PacketSplitter command) {
        try {
            byte[] originKey = getSavedOriginKey(command.getAddress());
            // The key is looked up by getAddress but the device by getName. This also overwrites
            // the shared aesKey that incoming frames are decrypted with.
            aesKey = BleUtils.aesDecrypt(seedKey, originKey);
            ArrayList<byte[]> cmds = new ArrayList<>();
            DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(command.getName());
            Logger.log("ThirdLockManager", "sendLockInteractiveCommand");
            if (device != null) {
                if (device.getDeviceType() == 0x03) {
                    if (aesKey == null) {
                        Logger.log("ThirdLockManager", "aesKey is null");
                        return null;
                    }
                    cmds = command.split(aesKey);
                } else {
                    byte[] appUid = BleUtils.getOrCreateAppUid(appContext);
                    byte[] keySeed = BleUtils.xorWithUid(appUid, seedKey);
                    cmds = command.split(keySeed);
                }

                for (int i = 0; i < cmds.size(); i++) {
                    BleUtils.logFrameHex(cmds.get(i));
                }
            }
            return cmds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Session key, null until first derived. onDataReceived, buildInteractiveCommand and
     * updateSessionKey write it, and parseEncryptedData reads it.
     */
    private byte[] aesKey;

    /**
     * Sends a command using the aesKey already held, without refreshing it. The device must exist
     * in the database, because its type is read without a null check.
     */
    private void sendRecordCommand(PacketSplitter cmd) {
        packets.clear();
        if (listener != null) {
            byte[] keySeed;
            DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(cmd.getName());

            if (device.getDeviceType() == 0x03) {
                if (aesKey == null) {
                    Logger.log("ThirdLockManager", "aesKey is null");
                    return;
                }
                keySeed = aesKey;
            } else {
                byte[] appUid = BleUtils.getOrCreateAppUid(appContext);
                keySeed = BleUtils.xorWithUid(appUid, seedKey);
            }
            packets = cmd.split(keySeed);
            // sendQueue is cleared and refilled with the same packets that are handed to the
            // listener.
            sendQueue.clear();

            for (int i = 0; i < packets.size(); i++) {
                sendQueue.add(packets.get(i));
            }

            // The send result is only logged; no error broadcast follows a failed send.
            boolean isSendCommandSuccess = listener.sendPackets(packets);
            Logger.log("ThirdLockManager", "send command isSendCommandSuccess: " + isSendCommandSuccess);
            if (!isSendCommandSuccess) {
                Logger.log("ThirdLockManager", "sendRecordCommand failed");
            }
        } else {
            Logger.log("ThirdLockManager", "sendRecordCommand failed listener == null");
            // Without a listener, screens learn of the failure through the BLE error broadcast.
            broadcastBleError(cmd);
        }
    }

    /**
     * Decrypts with aesKey, extracts the frame and validates it. Byte 3 equal to 0x80 marks a
     * common frame; any other value is a command-specific frame. A null decrypt result is ignored,
     * and exceptions are only printed.
     */
    private void parseEncryptedData(byte[] data) {
        try {
            byte[] result = BleUtils.aesDecrypt(data, aesKey);
            if (result == null) {

            } else {
                Logger.log("ThirdLockManager", "parseDataEncryption");
                BleUtils.logFrameHex(result);
                result = BleUtils.extractFrame(result);

                if (CommandFactory.isValidFrame(result)) {
                    if ((result[3] & 0xFF) == 0x80) {
                        parseDecryptCommonData(result);
                    } else {
                        parseDecryptData(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes command-specific frames by byte 3. Cases with their own helper broadcast there and
     * return; 0x4B, 0x25 and the default reach the single sendBroadcast at the end.
     */
    private void parseDecryptData(byte[] data) {
        boolean success;
        Intent intent = new Intent("android.intent.action.user_manager");

        Logger.log("ThirdLockManager", "parseDecryptData");
        int cmd = data[3] & 0xFF;
        switch (cmd) {
            case 0x50:
                parseCardId(data);
                return;

            case 0x52:
                parseFingerId(data);
                return;

            case 0x3E:
            case 0x3F:
                resolveRecordList(data);
                return;

            case 0x4B:
                intent.putExtra("command", 0x4B);
                // data[5] is put as a signed byte extra, unlike the unsigned ints used elsewhere.
                intent.putExtra("response", data[5]);
                break;

            case 0x64:
                broadcastDeviceType(data);
                return;

            case 0x42:
                broadcastPatternMode(data);
                return;

            case 0x4C:
                handleQuit(data);
                return;

            case 0x21:
                broadcastReturnData(0x21, data);
                return;

            case 0x23:
            case 0x24:
                resolveOpenRecord(data);
                return;

            case 0x25:
                // 0x25 replaces the intent, so this reply goes to action_ble_return_data with
                // data[5] read as unsigned.
                intent = new Intent("action_ble_return_data");
                intent.putExtra("command", cmd);
                intent.putExtra("enter_admin", data[5] & 0xFF);
                break;

            case 0x62:
                broadcastThirdLockVersion(data);
                return;

            default:
                Logger.log("ThirdLockManager", "parseDataEncryption error ");
                success = CommandFactory.isSuccess(data);
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", cmd);
                intent.putExtra("result_boolean", success);
                intent.putExtra("return_data", data);
                break;
        }
        appContext.sendBroadcast(intent);
    }

    /**
     * No result_boolean is added, so receivers must read the outcome from the raw data.
     */
    private void broadcastReturnData(int command, byte[] data) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("return_data", data);
        intent.putExtra("command", command);
        appContext.sendBroadcast(intent);
    }

    private void broadcastDeviceType(byte[] data) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("return_data", data);
        intent.putExtra("command", 0x64);
        appContext.sendBroadcast(intent);
    }

    private void broadcastThirdLockVersion(byte[] data) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("return_data", data);
        intent.putExtra("command", 0x62);
        appContext.sendBroadcast(intent);
    }

    private void broadcastPatternMode(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("return_data", data);
        intent.putExtra("command", 0x42);
        appContext.sendBroadcast(intent);
    }

    /**
     * Always tells screens to leave management. Only when lockState is 1 is the BLE manager
     * released and lockEnabled reset to 0.
     */
    private void handleQuit(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("quit_manager", true);
        appContext.sendBroadcast(intent);

        if (Ble4thApplication.lockState == 1) {
            if (Ble4thApplication.getInstance().getBleManager() != null) {
                Ble4thApplication.getInstance().getBleManager().release();
            }
            Ble4thApplication.lockEnabled = 0;
        }
    }

    /**
     * The finger ID is bytes 6 to 9 as lowercase hex, so 00 00 01 2a gives "0000012a". The frame
     * must be at least 10 bytes, and no command extra is set.
     */
    private void parseFingerId(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (null != data) {
            intent.putExtra("response_flag", data[5] & 0XFF);
            int length = 4;
            int offset = 6;
            StringBuffer stringBuffer = new StringBuffer();

            for (int i = offset; i < offset + length; i++) {
                stringBuffer.append(String.format("%02x", data[i] & 0XFF));
            }
            Logger.log("ThirdLockManager", "finger id: " + stringBuffer.toString());
            intent.putExtra("response_data", stringBuffer.toString());
            appContext.sendBroadcast(intent);
        }
    }

    private void parseCardId(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (null != data) {
            intent.putExtra("response_flag", data[5] & 0XFF);
            int offset = 6;
            StringBuffer stringBuffer = new StringBuffer();
            CardNumInfo cardNumInfo = new CardNumInfo();
            cardNumInfo.setCardType(data[offset]);
            // Byte 6 is both the card type and the length of the number that follows. A value of 4
            // reads bytes 7 to 10, clamped to the array length. A value above 127 is negative as a
            // signed byte, so no bytes are read.
            int end = Math.min(offset + data[offset] + 1, data.length);
            for (int i = offset + 1; i < end; i++) {
                stringBuffer.append(String.format("%02x", data[i] & 0XFF));
            }
            Logger.log("ThirdLockManager", "card id: " + stringBuffer.toString());
            cardNumInfo.setCardNumber(stringBuffer.toString());
            intent.putExtra("command", 0x50);
            intent.putExtra("response_data", cardNumInfo);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Holds the packets from the last split; sendRecordCommand and buildRecordCommands replace it.
     */
    private ArrayList<byte[]> packets = new ArrayList<>();
    private boolean busy = false;
    private boolean awaitingReply = false;
    /**
     * Replaced by setSeedKey; every aesKey derivation and every UID-XOR key uses it.
     */
    private byte[] seedKey = new byte[16];
    private LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    private final Queue<PacketSplitter> commandQueue = new LinkedBlockingQueue<>();

    private void resolveOpenRecord(byte[] data) {
        Intent intent;
        boolean recordEnd;
        Logger.log("ThirdLockManager", "resolveOpenRecord");
        ArrayList<Object> arrayList = new ArrayList<>();

        if (data[5] == 0x00 && (data[3] & 0xFF) == 128) {
            Logger.log("ThirdLockManager", "resolveOpenRecord size 0 ");
            // newest records first
            Collections.sort(arrayList, new Comparator() {
                public int compare(Object first, Object second) {
                    return Long.toString(((RecordInfo) second).getDateStamp()).compareTo(Long.toString(((RecordInfo) first).getDateStamp()));
                }
            });

            intent = new Intent("android.intent.action.user_manager");
            if ((data[5] & 0xFF) == 0x24) {
                intent.putExtra("record_end", true);
            }
            intent.putExtra("response_data", arrayList);
            appContext.sendBroadcast(intent);
        }
        // Payload length is the unsigned data[4], capped at the bytes after offset 5 and never
        // negative. With data[4] = 51 in a 60-byte frame, size = min(51, 55) = 51.
        int size = Math.min(data[5 - 1] & 0xFF, Math.max(data.length - 5, 0));
        byte[] bArr = new byte[size];
        for (int i = 5; i < size + 5; i++) {
            bArr[i - 5] = data[i];
        }

        // Dates are formatted in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Index starts at 1, skipping the first payload byte. With size 51, records are read at 1
        // and 26 (26 + 25 = 51), then the loop stops.
        int index = 1;
        // each record is 25 bytes: type, time (4), id (4), name (16)
        while (index + 25 <= bArr.length) {
            // Records with an unknown type byte are skipped, but the index still advances by a
            // full record.
            if (BleUtils.isKnownCommand(bArr[index])) {
                RecordInfo record = new RecordInfo();
                record.setType(bArr[index]);

                // The bytes are reversed before a big-endian read, so the lock sends seconds
                // little-endian; they are turned into milliseconds for Date.
                byte[] timeBytes = {bArr[index + 4], bArr[index + 3], bArr[index + 2], bArr[index + 1]};

                Logger.log("ThirdLockManager", "sl timeDate1");
                BleUtils.logFrameHex(timeBytes);
                long seconds = BleUtils.bytesToLongBE(timeBytes);
                Date date = new Date(seconds * 1000);
                record.setDateStamp(date.getTime());
                record.setDate(simpleDateFormat.format(date));

                byte[] idBytes = {bArr[index + 8], bArr[index + 7], bArr[index + 6], bArr[index + 5]};

                Logger.log("ThirdLockManager", "sl IdDate1");
                BleUtils.logFrameHex(idBytes);

                //"0000"  ---- "9999"
                long id = BleUtils.readUInt32BE(idBytes, 0) + 1;
                String unlockId = String.format("%4s", Long.toString(id)).replace(" ", "0");

                record.setUnLockID(unlockId);
                // The name field is the 16 bytes from index + 9 up to index + 25, read as a C
                // string.
                String cString = BleUtils.bytesToCString(bArr, index + 9, index + 25);
                record.setRecordName(cString);

                arrayList.add(record);
            }
            index = index + 25;
        }

        intent = new Intent("android.intent.action.user_manager");
        // Command 0x24 marks the last batch of records, so screens stop waiting for more.
        recordEnd = (data[3] & 0xFF) == 0x24;
        intent.putExtra("record_end", recordEnd);
        intent.putExtra("response_data", arrayList);
        appContext.sendBroadcast(intent);

    }

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-derives aesKey from the stored origin key for the command's address. Exceptions are only
     * printed, and the previous aesKey is kept.
     */
    private void updateSessionKey(PacketSplitter command) {
        try {
            byte[] originKey = getSavedOriginKey(command.getAddress());
            aesKey = BleUtils.aesDecrypt(seedKey, originKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record lists hold 42-byte entries starting at offset 6, bounded by data[4] and the array
     * length. With length 90 in a 100-byte frame, entries start at 6 and 48, then 90 stops the
     * loop. 0x3F marks the last batch.
     */
    private void resolveRecordList(byte[] data) {
        int cmd = data[3] & 0xFF;
        int length = data[4] & 0xFF;
        byte flag = data[5];
        int start = 6;

        ArrayList<Object> records = new ArrayList<>();
        switch (cmd) {
            case 0x3E:
            case 0x3F:
                while (start < length && start + 42 <= data.length) {
                    records.add(CommandFactory.parseRecord(data, start, 42));
                    start += 42;
                }
                break;
        }


        Intent intent = new Intent();
        intent.setAction("android.intent.action.user_manager");
        intent.putExtra("command", cmd);
        intent.putExtra("record_end", cmd == 0x3F);
        intent.putExtra("response", records);
        appContext.sendBroadcast(intent);
    }

    @Override
    public byte[] getOriginKeyCmd() {
        Logger.log("ThirdLockManager", "getOriginKeyCmd");
        byte[] data = new byte[8];
        data[0] = (byte) 0x81;
        data[1] = (byte) 0x06;
        return data;
    }

    /**
     * Returns null when no key is stored for this SN. Otherwise the Base64 text must decode to at
     * least 16 bytes, which are decrypted with the app's local key.
     */
    public byte[] getSavedOriginKey(String deviceSn) throws Exception {
        Logger.log("ThirdLockManager", "getSavedOriginKey deviceSN = " + deviceSn);
        SharedPreferences settings = appContext.getSharedPreferences(deviceSn + "origin_key_new", Context.MODE_PRIVATE);
        byte[] originKey = null;
        if (settings != null && !settings.getString("origin_key", "").equals("")) {
            String originKeyEncoded = settings.getString("origin_key", "");
            byte[] data = Base64.decode(originKeyEncoded.getBytes(), Base64.DEFAULT);
            byte[] encData = new byte[16 + 1];
            System.arraycopy(data, 0, encData, 0, 16);
            originKey = BleUtils.aesDecrypt(encData, Aes256Utiles.getLocalKey(appContext).getBytes());
            Logger.log("ThirdLockManager", "getSavedOriginKey");
            BleUtils.logFrameHex(originKey);
        }
        return originKey;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * The array is stored by reference, not copied.
     */
    public void setSeedKey(byte[] seedKey) {
        Logger.log("ThirdLockManager", "setCharacteristicValue");
        this.seedKey = seedKey;
    }

    /**
     * When data[0] is 0x01, bytes 1 to 16 are a new key, so data must then hold at least 17 bytes;
     * that key is saved and returned. Any other frame returns the stored key, or null.
     */
    private byte[] resolveOriginKey(String deviceSN, byte[] data) throws Exception {
        if (data.length > 2) {
            byte[] rawOriginKey = new byte[16];
            if (data[0] == 0x01) {
                System.arraycopy(data, 1, rawOriginKey, 0, 16);
                saveOriginKey(deviceSN, rawOriginKey);
                return rawOriginKey;
            } else {
                return getSavedOriginKey(deviceSN);
            }

        } else {
            return getSavedOriginKey(deviceSN);
        }
    }

    /**
     * Type 3 devices refresh aesKey first and return null when none can be derived; other types
     * use the UID XORed with seedKey. The device must be in the database, and the result also
     * replaces packets.
     */
    public ArrayList<byte[]> buildRecordCommands(NamedCommand command) {
        byte[] keySeed;
        CommandFactory.hasPassword(command.getPassword());
        DeviceBean bean = DeviceDatabase.getInstance().findByMacAddress(command.getName());
        if (bean.getDeviceType() == 3) {
            updateSessionKey(command);
            if (aesKey == null) {
                Logger.log("ThirdLockManager", "aesKey is null");
                return null;
            } else {
                keySeed = aesKey;
            }
        } else {
            byte[] uid = BleUtils.getOrCreateAppUid(appContext);
            keySeed = BleUtils.xorWithUid(uid, seedKey);
        }
        packets = command.split(keySeed);
        return packets;
    }

}
