/*
 * Decodes response frames from a Bluetooth lock and rebroadcasts them as Android intents.
 * parseData is the single entry point: it first checks every frame for an open-door result, then
 * dispatches on the command byte to a resolve method that extracts records, user entries, card or
 * fingerprint ids, or a bind result. Results go out on three broadcast actions: user_manager,
 * action_ble_return_data and respond. Bind success and unbind responses write the lock's MAC and
 * version into SharedPreferences, and shared lists are cleared and refilled on each call. One
 * instance per process comes from getInstance, and createBindCommand builds the outgoing frame
 * that starts binding.
 */
package com.velvara.bluetoothunlock.Manager.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds decoding state for one lock session; parseData overwrites device with each frame's sender,
 * so later resolvers read the address of whichever lock sent the current frame.
 */
public class OldDeviceManager extends BaseTask {
    private BluetoothDevice device;
    private Context context;
    /**
     * Compared against 0x1D in resolveEncryptedRecords, where together with a zero first payload
     * byte it selects the empty-record branch.
     */
    private int stateCode = 7;
    /**
     * Reused by resolveRecords: cleared at the start of each call and then refilled, so the
     * broadcast list holds only the latest frame's records.
     */
    private ArrayList<RecordInfo> records = new ArrayList<>();
    /**
     * Scratch list of 9-byte slices cut from the latest plain record frame, cleared together with
     * records.
     */
    private ArrayList<byte[]> packets = new ArrayList<>();
    private String deviceName = "";
    // Singleton instance
    public static OldDeviceManager instance;
    /**
     * The handler is bound to the main looper in the constructor, so anything posted to it runs on
     * the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;
    /** 超时时间 */
    public final int timeoutMs = 6000;
    /**
     * Both this flag and keyValid are set back to true when the lock reports an unbind in
     * parseData case 0x2.
     */
    private boolean needBind = true;
    private boolean keyValid = true;
    private int bindState = 1;
    private int step = 1;
    private boolean locked = false;
    private ArrayList<RecordInfo> pendingRecords = new ArrayList<>();
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();
    private ArrayList<byte[]> sentPackets = new ArrayList<>();
    private ArrayList<UserInfo> userList = new ArrayList<>();
    private ArrayList<UserInfo> userResponses = new ArrayList<>();
    private LinkedBlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<>();
    private boolean busy = false;
    private ArrayList<byte[]> cachedPackets = new ArrayList<>();
    private ArrayList<byte[]> tempPackets = new ArrayList<>();
    private SharedPreferences keyPrefs;
    private SharedPreferences versionPrefs;
    private SharedPreferences oldVersionPrefs;
    /**
     * Sixteen bytes, from 128 bits divided by 8.
     */
    private byte[] sessionKey = new byte[128 / 8];

    /**
     * Opens the three preference files once; versionPrefs supplies the editor that parseData
     * passes to resolveBindSuccess.
     */
    private OldDeviceManager(Context context) {
        this.context = context;
        handler = new Handler(this.context.getMainLooper());
        keyPrefs = context.getSharedPreferences("key", Context.MODE_PRIVATE);
        versionPrefs = this.context.getSharedPreferences("version", Context.MODE_PRIVATE);
        oldVersionPrefs = context.getSharedPreferences("old_version", Context.MODE_PRIVATE);
    }


    /**
     * Creates the singleton instance if it doesn't already exist.
     *
     * @param context the application context
     * @return the single instance
     */
    public static synchronized OldDeviceManager getInstance(Context context) {
        // Double-checked creation: the outer check skips the inner lock once the instance exists,
        // and since the method is also synchronized, the context from the first caller is the one
        // kept.
        if (instance == null) {
            synchronized (ThirdLockManager.class) {
                if (instance == null) {
                    instance = new OldDeviceManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * Broadcasts a numeric state on the respond action; handleOpenDoorResult uses 500 to signal an
     * opened door.
     */
    private void sendRespondState(int state) {
        Logger.debug("OldDeviceManager", "sendRespond state: " + state);
        if (20 == state) {
            Logger.debug("OldDeviceManager", "open test is connected change to true send respond");
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        context.sendBroadcast(intent);
    }


    /**
     * Parses a plain record frame of fixed 9-byte records: byte 0 the type, bytes 1 to 4 a
     * little-endian Unix time in seconds, bytes 5 to 8 a little-endian user index. A 27-byte frame
     * yields three records; a 20-byte frame yields two and its last 2 bytes are dropped.
     */
    private void resolveRecords(byte[] ReturnData) {

        Logger.debug("OldDeviceManager", "open test is connected change to true cmd record");


        // The lists are cleared rather than replaced so the same objects are reused; the null
        // branches only recreate them if they were set to null.
        if (packets != null) {
            packets.clear();
        } else {
            packets = new ArrayList<byte[]>();
        }

        if (records != null) {
            records.clear();
        } else {
            records = new ArrayList<>();
        }
        // 以 0x81 0x21（开/关锁时间）开头的数据不按记录解析
        if (!(ReturnData.length > 2 && (ReturnData[0] & 0xff) == 0x81 && ReturnData[1] == 0x21)) {
            // Integer division drops any trailing partial record.
            int numberOfRecords = ReturnData.length / 9;
            byte[] tempArray;
            for (int i = 0; i < numberOfRecords; i++) {
                tempArray = new byte[9];
                System.arraycopy(ReturnData, i * 9, tempArray, 0, tempArray.length);
                if (packets != null)
                    packets.add(tempArray);
            }
            //如果存在 ，则不添加  按照时间判断
            for (int i = 0; i < packets.size(); i++) {
                tempArray = packets.get(i);
                byte[] typeBytes = {tempArray[0]};
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                RecordInfo recordInfo = new RecordInfo();
                // Bytes are reversed so the big-endian readers see the little-endian wire value.
                byte[] idBytes = {tempArray[8], tempArray[7], tempArray[6], tempArray[5]};
                byte[] timeDate = {tempArray[4], tempArray[3], tempArray[2], tempArray[1]};
                long time1 = BleUtils.bytesToLongBE(timeDate);
                // Seconds are scaled to milliseconds; java.sql.Date serves only as a timestamp
                // holder for formatting.
                Date date = new Date(time1 * 1000);
                recordInfo.setDateStamp(date.getTime());
                String time = format.format(date);
                Logger.debug("OldDeviceManager", "time1 =" + time);


                //判断重复记录
                boolean flag = false;
                // Duplicates are detected by the formatted time string alone, so two records in
                // the same second keep only the first one seen.
                if (records != null) {
                    for (RecordInfo s : records) {
                        if (s.getDate().equals(time)) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag == true) {
                    Logger.info("recordcheck", "time1 i =" + i);
                } else {
                    // The stored index is shown one-based and zero-padded to at least four digits:
                    // index 4 becomes 0005, while index 12344 becomes 12345 with no padding.
                    String NameStr1 = Long.toString(BleUtils.readUInt32BE(idBytes, 0) + 1);
                    NameStr1 = String.format("%4s", NameStr1);
                    String NameStr = NameStr1.replace(" ", "0");
                    recordInfo.setDate(time);
                    recordInfo.setType(typeBytes[0]);
                    recordInfo.setUnLockID(NameStr);
                    if (records != null)
                        records.add(recordInfo);
                }
            }
        }


        // Compares the decimal text of the stamps with the arguments swapped, so the newer record
        // comes first whenever both stamps have the same number of digits, as millisecond times of
        // nearby dates do.
        Comparator<RecordInfo> comparator = new Comparator<RecordInfo>() {
            @Override
            public int compare(RecordInfo arg0, RecordInfo arg1) {
                long time1 = Long.parseLong(Long.toString(arg0.getDateStamp()));
                long time2 = Long.parseLong(Long.toString(arg1.getDateStamp()));
                String string1 = Long.toString(time2);
                String string2 = Long.toString(time1);
                return string1.compareTo(string2);
            }
        };

        Collections.sort(records, comparator);

        // Always sent with record_end true, since a plain record frame is handled as a complete
        // list; a frame starting 0x81 0x21 skips parsing and sends an empty list.
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("record_end", true);
        intent.putExtra("response_data",  records);//把返回的数据存到intent中
        context.sendBroadcast(intent);//发送广播
    }

    /**
     * Handles the bind-accepted frame: marks the app connected, builds a firmware version string,
     * stores it under the lock's MAC and saves that MAC as macKey, then broadcasts a new
     * DeviceBean for the receiver to persist.
     */
    private void resolveBindSuccess(byte[] returnData, SharedPreferences.Editor versionEdit, SharedPreferences.Editor macKeyEdit) {
        Logger.debug("OldDeviceManager", "bind success");
        Ble4thApplication.getInstance();
        Ble4thApplication.isConnected = true;

        String versionCurrent;
        // Version layout: bytes 3 and 4 are major and minor, byte 9 a year offset from 2000, and
        // bytes 10 and 11 two more fields zero-padded to two digits. Bytes 1, 2, 23, 5 and 12 give
        // V1.2.2023.05.12.
        versionCurrent = "V" + String.valueOf(returnData[3]) + "." + String.valueOf(returnData[4]) + "." + String.valueOf(Integer.valueOf(returnData[9]) + 2000);
        StringBuilder builder;
        if (Integer.valueOf(returnData[10]) < 10) {
            builder = new StringBuilder();
            builder.append(versionCurrent).append(".0").append(returnData[10]);
            versionCurrent = String.valueOf(builder);
        } else {
            builder = new StringBuilder();
            builder.append(versionCurrent).append(".").append(returnData[10]);
            versionCurrent = String.valueOf(builder);
        }
        if (Integer.valueOf(returnData[11]) < 10) {
            builder = new StringBuilder();
            builder.append(versionCurrent).append(".0").append(returnData[11]);
            versionCurrent = String.valueOf(builder);
        } else {
            builder = new StringBuilder();
            builder.append(versionCurrent).append(".").append(returnData[11]);
            versionCurrent = String.valueOf(builder);
        }

        Logger.debug("OldDeviceManager", "Open Door key Version:" + versionCurrent);


        if (device == null || device.getAddress() == null) {
            versionEdit.putString("", versionCurrent);
        } else {
            versionEdit.putString(device.getAddress(), versionCurrent);
        }
        // apply writes in the background, while the macKey edit below uses commit, which returns
        // only after the write.
        versionEdit.apply();

        if (device == null || device.getAddress() == null) {
            macKeyEdit.putString("macKey", "");
        } else {
            macKeyEdit.putString("macKey", device.getAddress());
        }
        macKeyEdit.commit();


        DeviceBean deviceBean = new DeviceBean();

        deviceBean.setLockName(context.getResources().getString(R.string.default_name));
        deviceBean.setDeviceType(BleUtils.getDeviceTypeByName(device.getName()));
        deviceBean.setMacAddress(device.getAddress());
        // The NB flag is set when the advertised name contains either NB marker from
        // CommandFactory.
        deviceBean.setNbDevice(device.getName().contains(CommandFactory.NB_NAME) || device.getName().contains(CommandFactory.NB_NAME_ALT));
        // A new lock sorts after all existing ones because the current device count becomes its
        // sort key.
        deviceBean.setKeySort(DeviceDatabase.getInstance().getAllDevices().size());
        deviceBean.setBound(true);




        // return bind
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", 1);
        intent.putExtra("bind_data", deviceBean);
        intent.putExtra("result_boolean", true);
        context.sendBroadcast(intent);

        Logger.debug("OldDeviceManager", "current device name: " + deviceName);
    }

    /**
     * Parses one page of the encrypted record listing: byte 3 is the page marker, byte 4 the
     * payload length, and the payload starts at byte 5. Payload byte 0 is skipped and 25-byte
     * entries follow.
     */
    private void resolveEncryptedRecords(byte[] returnData) {

        Logger.debug("OldDeviceManager", "resolveRecordsEncrypt");
        Intent intent;
        boolean record_end =false;
        ArrayList<RecordInfo> recordInfos = new ArrayList<>();
        // A zero first payload byte while stateCode is 0x1D means the user has no records;
        // otherwise the payload is parsed.
        if (returnData[5] != 0x00 || stateCode != 0x1D) {
            // The declared length is clamped to the bytes actually present, so a short frame can't
            // overrun the copy below.
            int length = Math.min(returnData[4] & 0xFF, returnData.length - 5);


            byte[] recordDatas = new byte[length];
            for (int i = 5; i < length + 5; i++)
                recordDatas[i - 5] = returnData[i];

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            RecordInfo recordInfo = new RecordInfo();

            // Entry layout at pos: type, 4-byte little-endian time, 4-byte little-endian index,
            // 16-byte name. With length 51, entries start at 1 and 26; a third at 51 would need 76
            // bytes, so the loop stops. Entries whose type BleUtils.isKnownCommand rejects are
            // skipped.
            for (int pos = 1; pos + 25 <= recordDatas.length; pos += 25) {
                if (BleUtils.isKnownCommand(recordDatas[pos])) {
                    recordInfo = new RecordInfo();
                    recordInfo.setType(recordDatas[pos]);
                    byte[] timeDate = {recordDatas[pos + 4], recordDatas[pos + 3], recordDatas[pos + 2], recordDatas[pos + 1]};
                    Logger.debug("OldDeviceManager", "timeDate1");
                    BleUtils.logFrameHex(timeDate);
                    long time1 = BleUtils.bytesToLongBE(timeDate);
                    Date date = new Date(time1 * 1000);
                    recordInfo.setDateStamp(date.getTime());

                    String time = format.format(date);
                    recordInfo.setDate(time);

                    byte[] idDate = {recordDatas[pos + 8], recordDatas[pos + 7], recordDatas[pos + 6], recordDatas[pos + 5]};
                    Logger.debug("OldDeviceManager", "IdDate1");
                    BleUtils.logFrameHex(idDate);

                    String NameStr = Long.toString(BleUtils.readUInt32BE(idDate, 0) + 1);
                    NameStr = String.format("%4s", NameStr);
                    String person = NameStr.replace(" ", "0");
                    recordInfo.setUnLockID(person);



                    int namePos = pos + 9;

                    // Reads the name as a C-style string from the 16 bytes after the index.
                    String opencmd = BleUtils.bytesToCString(recordDatas, namePos, namePos + 16);

                    recordInfo.setRecordName(opencmd);

                    recordInfos.add(recordInfo);
                }
            }



            Comparator<RecordInfo> comparator = new Comparator<RecordInfo>() {
                @Override
                public int compare(RecordInfo arg0, RecordInfo arg1) {
                    long time1 = Long.parseLong(Long.toString(arg0.getDateStamp()));
                    long time2 = Long.parseLong(Long.toString(arg1.getDateStamp()));
                    String string1 = Long.toString(time2);
                    String string2 = Long.toString(time1);
                    return string1.compareTo(string2);
                }
            };

            Collections.sort(recordInfos, comparator);


            intent = new Intent("android.intent.action.user_manager");
            // Page 0x24 marks the last page of the listing; every other page is sent with
            // record_end false so the receiver keeps collecting.
            int total = 0x24 & 0xFF;
            int num = (returnData[3]) & 0xff;
            if (num == total) {
                record_end = true;
            }
        } else {
            Logger.debug("OldDeviceManager", "resolveRecordsEncrypt size 0 ");
            intent = new Intent("android.intent.action.user_manager");
            // 处理用户无记录的情况
            int total = 0x24 & 0xFF;
            int num = (returnData[3]) & 0xff;
            if (num == total) {
                record_end = true;
            }
        }

        // Both branches end here, so even an empty page reports its end flag.
        intent.putExtra("record_end", record_end);
        intent.putExtra("response_data", recordInfos);//把返回的数据存到intent中
        context.sendBroadcast(intent);//发送广播

    }

    /**
     * Runs on every frame before parseData's switch. Only 0x40 at index 1 with 0x02 at index 2
     * counts as an opened door; it resets the stored share key, MAC and version, clears the
     * pending-unlock, verifying and screen-lock flags, and broadcasts state 500.
     */
    private void handleOpenDoorResult(byte[] returnData) {
        SharedPreferences shp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();


        // Null and one-byte frames can't hold the 0x40 marker, so they return early.
        if (returnData == null || returnData.length <= 1) return;
        if (returnData[1] != 0x40) return;

        if (returnData[2] == 0x02) {
            Logger.debug("OldDeviceManager", "open door success ");
            editor.putBoolean("FirstBind", true);
            editor.putString("shareKey", "");
            editor.putString("macKey", "");
            editor.putString("version", "");
            editor.commit();

            Ble4thApplication.getInstance().isPendingUnlock = false;
            Ble4thApplication.getInstance().isVerifying = false;
            Ble4thApplication.isScreenLocked = false;
            sendRespondState(500);
        }
    }

    /**
     * 卡号信息返回数据处理
     */
    private void resolveCardNum(byte[] returnData) {

        // Card frame: byte 5 is a status flag, byte 6 the card byte count (also stored as card
        // type), then the card bytes as lowercase hex. A count of 4 reads bytes 7 to 10 into 8 hex
        // digits, and the end is clamped to the frame length.
        Intent intent = new Intent("android.intent.action.user_manager");
        //返回数据处理
        if (returnData != null && returnData.length > 6) {
            intent.putExtra("response_flag", returnData[5] & 0xff);
            StringBuffer CardNum = new StringBuffer();
            CardNumInfo cardNumInfo = new CardNumInfo();
            cardNumInfo.setCardType(returnData[6]);
            int endNum = Math.min(7 + returnData[6], returnData.length);

            for (int j = 7; j < endNum; j++) {
                CardNum.append(String.format("%02x", returnData[j] & 0xFF));
            }
            Logger.debug("OldDeviceManager", "card id: " + CardNum.toString());
            cardNumInfo.setCardNumber(CardNum.toString());

            intent.putExtra("command", 80);//命令标签
            intent.putExtra("response_data", cardNumInfo);//把返回的数据存到intent中
            context.sendBroadcast(intent);//发送广播
        }
    }

    /**
     * Success means byte 6 equals 1; a frame too short for index 6 throws, the exception is
     * caught, and false is returned.
     */
    private boolean resolveOperateResult(byte[] returnData) {
        Logger.debug("OldDeviceManager", "resolve0x80");
        boolean result = false;
        try {
            BleUtils.logFrameHex(returnData);
            Logger.debug("OldDeviceManager", "length: " + returnData.length);
            byte subCommand = returnData[4];
            result = returnData[6] == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses a user list page: byte 3 is 0x35 for a middle page or 0x36 for the last, byte 4 the
     * payload length, and the payload starts at byte 5 with a skipped first byte and 27-byte
     * entries.
     */
    private void resolveUserInfo(byte[] returnData) {
        try {
            Logger.debug("OldDeviceManager", "return end: " + returnData[3]);

            // userResponses is shared across calls and cleared first, so the broadcast carries
            // only this page.
            userResponses.clear();
            int command = returnData[3] & 0xFF;
            if (command != 0x35 && command != 0x36) {
                return;
            }

            int length = returnData[4] & 0xFF;

            Logger.debug("OldDeviceManager", "resoloveUserInfo data len: " + length);

            byte[] userDatas = new byte[length];
            for (int i = 5; i < length + 5; i++)
                userDatas[i - 5] = returnData[i];

            BleUtils.logFrameHex(userDatas);

            UserInfo userInfo = new UserInfo();

            // 每条用户信息占 27 字节
            for (int pos = 1; pos <= length - 1; pos += 27) {
                // Entry layout at pos: key type, one skipped byte, 2-byte big-endian index, name
                // length, name from pos+5, MAC at pos+21 to pos+26. Index bytes 00 02 give user id
                // 0003 and slot 4.
                userInfo = new UserInfo();
                userInfo.setKeyType(userDatas[pos]);
                byte[] idData = {userDatas[pos + 2], userDatas[pos + 3]};
                String NameStr = Long.toString(BleUtils.readUInt16BE(idData, 0) + 1);
                NameStr = String.format("%4s", NameStr);
                String userId = NameStr.replace(" ", "0");
                userInfo.setUserId(userId);
                int nameLength = userDatas[pos + 4];
                String nameStr = BleUtils.bytesToCString(userDatas, pos + 5, pos + 5 + nameLength);
                Logger.debug("OldDeviceManager", "resoloveUserInfo name: " + nameStr);
                userInfo.setUserName(nameStr);

                StringBuilder macBuilder = new StringBuilder();
                // The six MAC bytes become 12 lowercase hex digits with no separators.
                for (int j = pos + 21; j < pos + 21 + 6; j++) {
                    macBuilder.append(String.format("%02x", userDatas[j] & 0xFF));
                }
                userInfo.setMacAddress(macBuilder.toString());

                // Slot is one more than the already one-based user id.
                userInfo.setSlot(Integer.parseInt(userId) + 1);

                userInfo.setChecked(false);
                userInfo.setSelected(false);

                userResponses.add(userInfo);
            }

            Logger.debug("OldDeviceManager", "user length： " + userList.size());

            Intent intent = new Intent("android.intent.action.user_manager");
            intent.putExtra("command", command);//命令标签

            if (command == 0x36) {
                intent.putExtra("record_end", true);
            } else {
                intent.putExtra("record_end", false);
            }

            intent.putExtra("response", userResponses);//把返回的数据存到intent中
            context.sendBroadcast(intent);//发送广播
        } catch (Exception e) {
            // Any malformed frame, including an entry running past the payload, lands here, so no
            // broadcast is sent for that page.
            e.printStackTrace();
        }
    }

    /**
     * Returns the capability byte at index 5, or 0 if the frame is too short.
     */
    private byte resolveAbility(byte[] returnData) {
        Logger.debug("OldDeviceManager", "resolveAbility");
        byte ability = 0;
        try {
            BleUtils.logFrameHex(returnData);
            ability = returnData[5];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ability;
    }

    /**
     * Only logs the frame and returns it unchanged; null comes back only if logging throws.
     */
    private byte[] resolveRequestAddFinger(byte[] returnData) {
        Logger.debug("OldDeviceManager", "resolveRequestAddFinger");
        try {
            BleUtils.logFrameHex(returnData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return returnData;
    }

    private byte[] resolveRequestAddPassword(byte[] returnData) {
        Logger.debug("OldDeviceManager", "resolveRequestAddPassword");
        try {
            BleUtils.logFrameHex(returnData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return returnData;
    }


    /**
     * Entry point for each decoded response. Records the sender, checks for an open-door result,
     * then dispatches on the low byte of command. Cases that broadcast on their own return early;
     * the rest leave intent set and fall through to the single broadcast at the end.
     */
    public void parseData(byte[] data, int command, BluetoothDevice device) {
        this.device = device;
        Logger.debug("OldDeviceManager", "parseData cmd = " + command);

        Intent intent = null;
        SharedPreferences shp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();

        SharedPreferences.Editor versionEdit = versionPrefs.edit();
        handleOpenDoorResult(data);
        // Masking to the range 0 to 255 lets commands such as 0x80 match their case labels when
        // they arrive as a negative byte value.
        int commandCode = command & 0xff;
        switch (commandCode) {
            case 0x2:
                // Repeated unbind responses that arrive too close together are dropped before
                // touching preferences.
                if (BleUtils.isRapidClick()) {//频繁的处理
                    Logger.debug("OldDeviceManager", "isFastReceive current time " + System.currentTimeMillis());
                    return;
                }
                // Two unbind forms are accepted: a single 0x01 byte, or 0x02 at index 1. Both
                // clear the lock's stored key and macKey so the next connection binds again.
                if (data != null && data.length == 1 && data[0] == 0x01) {
                    if (device != null && device.getAddress() != null) {
                        editor.putString(device.getAddress(), "");
                    }

                    editor.putString("macKey", "");
                    editor.commit();
                    needBind = true;
                    keyValid = true;
                } else if (data != null && data.length > 1 && data[1] == 0x2) {
                    if (device != null && device.getAddress() != null) {
                        editor.putString(device.getAddress(), "");
                    }

                    editor.putString("macKey", "");
                    editor.commit();
                    if (data.length > 2 && data[2] == 0x1) {
                        Logger.debug("OldDeviceManager", "0x01");
                    }

                    needBind = true;
                    keyValid = true;
                }

                // The success broadcast is sent even when neither unbind form matched.
                intent = new Intent();
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 0x2);
                intent.putExtra("result_boolean", true);
                context.sendBroadcast(intent);
                return;
            case 0x5:
                // Cases 0x5, 0x11 and 0x61 forward the raw frame unchanged under their command
                // number.
                intent = new Intent("action_ble_return_data");
                intent.putExtra("return_data", data);
                intent.putExtra("command", 0x5);
                break;
            case 0x11:
                intent = new Intent("action_ble_return_data");
                intent.putExtra("return_data", data);
                intent.putExtra("command", 0x11);
                break;
            case 0x21://开/关锁记录返回
                if (device != null) {
                    // Device type 1 locks send plain 9-byte records parsed here; type 2 locks get
                    // the raw frame forwarded, and any other type sends nothing.
                    DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(device.getAddress());
                    if (deviceBean.getDeviceType() == 1) {
                        resolveRecords(data);
                    } else if (deviceBean.getDeviceType() == 2) {
                        intent = new Intent("action_ble_return_data");
                        intent.putExtra("return_data", data);
                        intent.putExtra("command", command);
                        context.sendBroadcast(intent);
                    }
                }
                return;
            case 0x22:
                resolveBindSuccess(data, versionEdit, editor);
                break;
            case 0x23:
            case 0x24:
                resolveEncryptedRecords(data);
                break;
            case 0x25:
                intent = new Intent("action_ble_return_data");
                intent.putExtra("command", commandCode);
                // The admin entry result is byte 5, widened to int.
                intent.putExtra("enter_admin", (int) data[5]);
                break;
            case 0x80:
                // In 0x80 frames byte 5 names the operation being acknowledged: the listed
                // operations get a result broadcast, and 0x4C closes user management.
                byte operateCommand = data[5];
                if (operateCommand == 0x37 || operateCommand == 0x38 || operateCommand == 0x33 || operateCommand == 0x31 || operateCommand == 0x12) {
                    boolean result = resolveOperateResult(data);
                    intent = new Intent("android.intent.action.user_manager");
                    intent.putExtra("command", data[5] & 0xff);
                    intent.putExtra("result_boolean", result);
                    context.sendBroadcast(intent);
                    return;
                } else if (operateCommand == 0x4C) {
                    Logger.debug("OldDeviceManager", "key return exit quit");
                    Intent closeIntent = new Intent("android.intent.action.user_manager");
                    closeIntent.putExtra("command", commandCode);
                    closeIntent.putExtra("quit_manager", true);
                    context.sendBroadcast(closeIntent);
                    // When lockState is 0x01 the link is dropped and lockEnabled reset;
                    // lockEnabled is cleared even when there is no BLE manager.
                    if (Ble4thApplication.lockState == 0x01) {
                        if (Ble4thApplication.getInstance().getBleManager() != null) {
                            Ble4thApplication.getInstance().getBleManager().disconnect();
                            Ble4thApplication.lockEnabled = 0x00;
                        } else {
                            Ble4thApplication.lockEnabled = 0x00;
                        }
                    }
                }
                break;
            case 0x35:
            case 0x36:
                resolveUserInfo(data);
                break;
            case 0x4B:
                byte ability = resolveAbility(data);
                intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("command", commandCode);
                intent.putExtra("response", ability);
                break;
            case 0x50:
                resolveCardNum(data);
                break;
            case 0x52:
                resolveRequestAddFinger(data);
                if (data != null) {
                    // Byte 5 is the enrolment status and bytes 6 to 9 the fingerprint id, sent as
                    // 8 lowercase hex digits.
                    int flag = data[5] & 0xff;
                    intent = new Intent("android.intent.action.user_manager");
                    intent.putExtra("response_flag", flag);
                    StringBuffer fingerId = new StringBuffer();
                    for (int j = 6; j < 6 + 4; j++) {
                        fingerId.append(String.format("%02x", data[j] & 0xFF));
                    }
                    Logger.debug("OldDeviceManager", "finger id: " + fingerId.toString());
                    intent.putExtra("command", commandCode);
                    intent.putExtra("response_data", fingerId.toString());
                    context.sendBroadcast(intent);
                }
                return;
            case 0x54:
                // returnedData is the same array as data, so the flag comes from byte 5 of the
                // frame.
                byte[] returnedData = resolveRequestAddPassword(data);
                if (returnedData != null) {
                    int flag = returnedData[5] & 0xff;
                    intent = new Intent("android.intent.action.user_manager");
                    intent.putExtra("response_flag", flag);
                    intent.putExtra("command", commandCode);
                    intent.putExtra("return_data", data);
                    context.sendBroadcast(intent);
                }
                return;
            case 0x61:
                intent = new Intent("action_ble_return_data");
                intent.putExtra("return_data", data);
                intent.putExtra("command", 0x61);
                break;
            // Handled the same way as operation 0x4C inside a 0x80 frame.
            case 0x4C:
                Logger.debug("OldDeviceManager", "key return exit quit");
                Intent closeIntent = new Intent("android.intent.action.user_manager");
                closeIntent.putExtra("command", commandCode);
                closeIntent.putExtra("quit_manager", true);
                context.sendBroadcast(closeIntent);
                if (Ble4thApplication.lockState == 0x01) {
                    if (Ble4thApplication.getInstance().getBleManager() != null) {
                        Ble4thApplication.getInstance().getBleManager().disconnect();
                        Ble4thApplication.lockEnabled = 0x00;
                    } else {
                        Ble4thApplication.lockEnabled = 0x00;
                    }
                }
                break;
            default:
                break;
        }

        // Cases that return early never reach this broadcast; unknown commands leave intent null
        // and send nothing.
        if (intent != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Outgoing bind request of 8 bytes starting 0x87 0x01, with the bytes from index 2 filled by
     * BleUtils.fillUidBytes from the context.
     */
    public byte[] createBindCommand() {
        Logger.debug("OldDeviceManager", "bind door");
        byte[] command = new byte[8];
        command[0] = (byte) 0x87;
        command[1] = 0x01;
        BleUtils.fillUidBytes(context, 2, command);
        return command;
    }
}
