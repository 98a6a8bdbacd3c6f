/*
 * Keeps one BLE GATT link to a lock device and moves command frames over it. A link is opened
 * either by a timed scan that keeps the strongest device with a known name, or by MAC address.
 * Setup runs in a fixed order of callbacks: connect, discover the fff0 service, read the fff1
 * characteristic to fill a 16-byte session key, enable notifications on fff2, then send commands.
 * Outgoing commands are split into frames and written one per write callback. Incoming
 * notification frames are reassembled and handed to a ThirdLockManager or OldDeviceManager, chosen
 * by device type. Callbacks, main-looper timers and public calls share the gatt, key, queue and
 * connection-state fields, and report results as broadcast Intents.
 */
package com.velvara.bluetoothunlock.Manager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.EncryptCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;
import com.velvara.bluetoothunlock.Manager.ble.PacketSplitter;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton reached through getInstance. The static context, manager and adapter come only from
 * init, so init must run before any method that broadcasts or touches the adapter.
 */
public class BluetoothLockManager implements BleConnection {

    /**
     * Every Intent this class sends goes out through this context; it stays null until init is
     * called.
     */
    private static Context appContext;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothLockManager instance;
    /**
     * Sent in the "succeeded_info" extra by broadcastSucceeded when onMtuChanged reports an MTU
     * above 100 while an MTU request is pending.
     */
    public static int commandCodeUnlock = 45454;
    /**
     * Sent in the same extra when timeOutRunnable fires while an MTU request is still pending.
     */
    public static int commandCodeTimeout = 452454;

    /**
     * Commands waiting on a connection. sendPacket adds a command only when its MAC reads state 3.
     * nextCommand takes the head and hands it to queuePacket, removeCommands drops entries per
     * MAC, and timeOutRunnable clears the whole queue.
     */
    private final Queue<PacketSplitter> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Set by connectDevice and by the delayed runnable in connectBleDevice, and cleared only when
     * a descriptor write succeeds. The two timeout runnables read it to decide whether to tear
     * down the link and whether to broadcast an error.
     */
    private boolean connecting = false;
    /**
     * False for the scan path (connectDevice) and true for the MAC path (connectBleDevice). It
     * selects the failure codes (command 1 with reason 10, or command 2 with reason 11) and the
     * branch taken in onDescriptorWrite.
     */
    private boolean connectedByMac = false;
    /**
     * Set in onDescriptorWrite by decrypting sessionKey with the saved origin key.
     * sendCommandFrames needs it for type-3 devices and refuses to send while it is null.
     */
    private byte[] aesKey;
    private BluetoothDevice connectedDevice;
    /**
     * Reassigned from GATT callbacks, from handler runnables and from public calls, hence
     * volatile.
     */
    private volatile BluetoothGatt gatt;

    /**
     * Both characteristics are looked up in onServicesDiscovered. Only disconnectGatt and release
     * set them back to null. sendBytes treats a null write characteristic as "not connected".
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Best scan candidate so far. connect resets it to null and bestRssi to 0. Because the null
     * check comes first, the first match is kept whatever its RSSI. For example, -70 then -60 ends
     * on the -60 device, since -70 < -60.
     */
    private BluetoothDevice bestDevice;
    private int bestRssi;
    /**
     * Filled from the first 16 bytes of the fff1 read value. A shorter read leaves the previous
     * contents in place. It is passed to managers as the seed key and XORed with a UID to build
     * the frame and decrypt keys.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Notification frames of one packet, collected until a frame whose head byte has its high bit
     * set. The list is cleared after every reassembly attempt and before every send, so a send
     * drops any half-received packet.
     */
    private ArrayList<byte[]> receivedFrames = new ArrayList<>(); // 待颗粒的数组
    /**
     * Frames of the command being written. The first is written right away. Each successful
     * onCharacteristicWrite takes the next one, so frames go out strictly one at a time.
     */
    private LinkedBlockingQueue<byte[]> pendingWrites = new LinkedBlockingQueue<>(); // 待发送数据队列
    public static byte[] HEX_CHARS = "0123456789ABCDEF".getBytes();
    private static final int DEFAULT_SCAN_TIMEOUT = 10000;

    /**
     * Cleared by connectBleDevice, disconnectGatt, reset and release. Set after a read, write or
     * descriptor failure, and by the connect runnable. On a clean disconnect, true means
     * retryConnect runs instead of dropping the head command.
     */
    private volatile boolean reconnecting = false; // 是否已发起断线重连
    /**
     * Counts retryConnect attempts. At 10 it is reset to 0 and an error is broadcast instead of
     * another attempt.
     */
    private volatile int retryCount = 0;   // 当前尝试次数
    /**
     * All timers run on the main looper. Many paths call removeCallbacksAndMessages(null), which
     * also cancels the delayed connect, delayed command sends and the 500 ms encrypt dispatch.
     * Where such a call sits relative to a postDelayed decides whether a timer survives.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean autoReconnect = false;
    /**
     * Maps MAC to state: 2 while a connect is under way, 1 once notifications are enabled, 3 after
     * a disconnect or failure. A MAC that is missing reads as 3 in getConnectionState.
     */
    private volatile HashMap<String, Integer> connectionStates = new HashMap<>();

    /**
     * Set by sendPacket and cleared by connectDevice and retryConnect; the shown code only logs
     * it.
     */
    private boolean retryingConnect = false;
    /**
     * Set by startScan. While it is set, stopScan asks for an MTU of 185. It is cleared either by
     * onMtuChanged with an MTU above 100 or by timeOutRunnable, each of which broadcasts its own
     * code.
     */
    private boolean mtuPending = false;

    /**
     * General watchdog, posted after service discovery, after writes while verifying, after MTU
     * changes and from queuePacket. It clears the command queue, restarts the link, settles a
     * pending MTU request and always broadcasts BLEERROR key_error 3.
     */
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {

            mainHandler.removeCallbacks(this);
            commandQueue.clear();

            String macAddress = "";
            Logger.log("BluetoothLockManager", "timeOutRunnable");

            // During a connect the address is read before disconnectGatt nulls the gatt field;
            // otherwise it could not be passed to retryConnect or to the broadcast.
            if (connecting && gatt != null) {
                macAddress = gatt.getDevice().getAddress();
                try {
                    disconnectGatt();
                    retryConnect(macAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Outside a connect the last device is retried, but macAddress stays empty, so the
                // broadcast below carries an empty address.
                if (connectedDevice != null) {
                    retryConnect(connectedDevice.getAddress());
                }

            }

            // MTU 请求未完成即超时
            if (mtuPending) {
                // Cleared before broadcasting so a later onMtuChanged cannot also report success
                // for the same request.
                mtuPending = false;
                broadcastSucceeded("", commandCodeTimeout);
            }
            Intent timeout = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            timeout.putExtra("key_error", 3);
            timeout.putExtra("return_data", macAddress);

            appContext.sendBroadcast(timeout);
        }
    };

    /**
     * Posted 10 s after connectGatt in connectBleDevice and 5 s after sendPackets. It gives up on
     * the current link or command and moves on to the next queued command, or reconnects.
     */
    private Runnable commandTimeoutRunnable = new Runnable() {

        @Override
        public void run() {

            Logger.log("BluetoothLockManager", "timeOutToNextCommand time mill: " + System.currentTimeMillis());

            // Cancels every pending runnable, the delayed connect and timeOutRunnable included, so
            // nothing set up earlier runs after this watchdog.
            mainHandler.removeCallbacksAndMessages(null);
            String macAddress = "";

            if (gatt != null) {
                macAddress = gatt.getDevice().getAddress();
            }

            // A MAC stuck at state 2 is lowered to 3, so that the state-3 check inside
            // connectBleDevice's delayed runnable lets a new connect through.
            if (getConnectionState(macAddress) == 2) {
                updateConnectionState(macAddress, 3);
            }
            if (connecting && gatt != null) {
                try {
                    disconnectGatt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mainHandler.removeCallbacks(this);

            // The error is broadcast only when no connect is in progress; disconnectGatt does not
            // reset connecting, so a timed-out connect reports nothing here.
            if (!connecting) {
                Intent timeout = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
                timeout.putExtra("key_error", 3);
                timeout.putExtra("return_data", macAddress);
                appContext.sendBroadcast(timeout);
            }

            // For a queued connect command (code 2) this watchdog is re-armed for 5 s before
            // reconnecting to that command's MAC. For other codes nextCommand polls the queue
            // again and sends the entry after the one polled here.
            PacketSplitter packet = commandQueue.poll();
            if (packet != null) {
                if (packet.getCommandCode() == 2) {
                    mainHandler.postDelayed(this, 5000);
                    connectBleDevice(packet.getName()); // 再次尝试连接
                } else {
                    nextCommand();
                }
            } else {
                // With nothing queued, the last device is reconnected.
                if (connectedDevice != null && connectedDevice.getAddress() != null) {
                    connectBleDevice(connectedDevice.getAddress());
                }
            }
        }
    };


    /**
     * Every callback holds the class monitor while it works. The synchronized instance methods
     * lock the instance instead, so these are two separate locks.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Logger.log("BluetoothLockManager", "onConnectionStateChange time mill: " + System.currentTimeMillis() + " mac Address: " + gatt.getDevice().getAddress());

            synchronized (BluetoothLockManager.class) {

                Logger.log("BluetoothLockManager", "onConnectionStateChange gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " + newState + " isConnected: " + isDeviceConnected(gatt.getDevice()));

                // When an unlock is pending and this MAC is stored, checkBinding releases the gatt
                // and clears all states. The code below then still runs on the callback's own
                // gatt.
                checkBinding(gatt);

                // A pending lock flag makes this callback consume the flag and ignore the state
                // change completely.
                if (Ble4thApplication.isLockPending) {

                    Ble4thApplication.isLockPending = false;
                    return;
                }
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        Logger.log("BluetoothLockManager", "onConnectionStateChange GATT_SUCCESS is retry to connect: " + retryingConnect);
                        // Discovery starts after a 50 ms pause. All timers are then cancelled,
                        // because onServicesDiscovered arms its own timeout.
                        sleepQuietly(50);
                        gatt.discoverServices();
                        mainHandler.removeCallbacksAndMessages(null);
                        mainHandler.removeCallbacks(timeOutRunnable);
                        return;
                    } else {
                        // Connected, but with a non-success status: the failure is reported with
                        // the code pair for the current path, and the link is closed.
                        if (!connectedByMac) {
                            broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                        }
                        closeGatt(gatt);
                    }
                } else {
                    // Any state other than connected marks the MAC 3 and broadcasts command 3 with
                    // result true, before the status is examined.
                    updateConnectionState(gatt.getDevice().getAddress(), 3);// 连接断开

                    Intent intent = new Intent("action_ble_return_data");

                    // 断开连接设置为成功
                    intent.putExtra("command", 3);
                    intent.putExtra("return_data", gatt.getDevice().getAddress());
                    intent.putExtra("result_boolean", true);

                    appContext.sendBroadcast(intent);

                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // A clean disconnect closes the callback's gatt and nulls the field.
                        // Pending timers are cancelled, then the link is either retried or the
                        // head command is dropped.
                        gatt.close();
                        BluetoothLockManager.this.gatt = null;
                        Logger.log("BluetoothLockManager", "onConnectionStateChange disconnect command queue size: " + commandQueue.size() + " is main thread " + (Looper.getMainLooper() == Looper.myLooper()) + " is reconnect: " + reconnecting);

                        mainHandler.removeCallbacksAndMessages(null);
                        mainHandler.removeCallbacks(commandTimeoutRunnable);

                        if (reconnecting) {
                            Logger.log("BluetoothLockManager", "onConnectionStateChange isReconnect " + reconnecting);
                            retryConnect(gatt.getDevice().getAddress());
                        } else {
                            Logger.log("BluetoothLockManager", "onConnectionStateChange isReconnect: " + reconnecting);

                            commandQueue.poll();
                        }

                    } else if (status == 257) {

                        // Status 257 only closes; no broadcast or retry follows.
                        closeGatt(gatt);

                    } else if (status == 133) {

                        // Status 133 closes and cancels timers. The scan path reports failure at
                        // once; the MAC path lets timeOutRunnable retry after 1 s.
                        closeGatt(gatt);
                        mainHandler.removeCallbacksAndMessages(null);

                        if (!connectedByMac) {
                            broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            mainHandler.postDelayed(timeOutRunnable, 1000);
                        }

                    } else if (status == 8) {
                        // Status 8 closes, retries right away through retryConnect, and also
                        // reports a MAC-path failure.
                        closeGatt(gatt);
                        mainHandler.removeCallbacksAndMessages(null);
                        retryConnect(gatt.getDevice().getAddress());
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);

                    } else {
                        closeGatt(gatt);
                        // Any other status blocks this callback thread for 1 s while holding the
                        // lock, then reconnects by MAC.
                        sleepQuietly(1000);
                        connectBleDevice(gatt.getDevice().getAddress());
                    }
                }
            }
        }

        // Runs after discoverServices. It looks up the fff0 service and its fff1 (write) and fff2
        // (notify) characteristics, then starts the fff1 read that feeds the session key in
        // onCharacteristicRead.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.log("BluetoothLockManager", "onServicesDiscovered");

            synchronized (BluetoothLockManager.class) {

                Logger.log("BluetoothLockManager", "onServicesDiscovered time mill: " + System.currentTimeMillis() + " service size: " + gatt.getServices().size());

                checkBinding(gatt);

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Logger.log("BluetoothLockManager", "onServicesDiscovered GATT_SUCCESS");
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.removeCallbacks(timeOutRunnable);
                    // A 5 s timeout covers the lookup. It stays armed only on the close and retry
                    // branches, because a successful lookup cancels it again before reading.
                    mainHandler.postDelayed(timeOutRunnable, 5000);

                    BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

                    if (service != null) {

                        writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                        notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

                        if (writeCharacteristic == null || notifyCharacteristic == null) {
                            closeGatt(gatt);
                        } else {
                            mainHandler.removeCallbacks(timeOutRunnable);
                            gatt.readCharacteristic(writeCharacteristic);
                        }

                    } else {
                        // A missing service counts as a transient fault: the address is taken from
                        // the callback's gatt if it has one, otherwise from connectedDevice.
                        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
                            retryConnect(gatt.getDevice().getAddress());
                        } else {
                            if (connectedDevice != null) {
                                retryConnect(connectedDevice.getAddress());
                            }
                        }
                    }
                } else {
                    if (!connectedByMac) {
                        broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                    }
                    closeGatt(gatt);
                }
            }
        }

        // Collects notification frames. On the last frame of a packet it reassembles them and
        // routes the result by device type.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Logger.log("BluetoothLockManager", "onCharacteristicChanged");

            synchronized (BluetoothLockManager.class) {

                // Any notification counts as a response from the device, so every pending timeout
                // is cancelled.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.removeCallbacks(commandTimeoutRunnable);
                mainHandler.removeCallbacks(timeOutRunnable);

                byte[] value = characteristic.getValue();

                receivedFrames.add(value);

                // Frames with a head byte from 0x40 to 0x7F are only stored. A negative head byte
                // (0x80 and up) marks the last frame and starts reassembly.
                if (value[0] < 0) {
                    try {

                        byte[] reassemble = reassembleFrames(receivedFrames);

                        // If reassembly fails, only a single frame starting 0x81 0x21 and longer
                        // than 2 bytes is used as it stands; anything else is dropped.
                        if (reassemble == null || reassemble.length == 0) {
                            // 组包失败时，仅 0x81 0x21 单帧按原数据处理
                            if (value.length <= 2 || (value[0] & 0xFF) != 0x81 || value[1] != 0x21) {
                                return;
                            }
                            reassemble = value;
                        }

                        // When the second byte of the last frame is 0x40, the stored device is
                        // deleted, the link is dropped, and command 64 is broadcast with no other
                        // processing.
                        if (value[1] == 0x40) {
                            DeviceBean deviceBean = DeviceDatabase.getInstance().findByMacAddress(gatt.getDevice().getAddress());
                            DeviceDatabase.getInstance().deleteDevice(deviceBean);
                            gatt.disconnect();

                            Intent intent = new Intent("action_ble_return_data");
                            intent.putExtra("command", 64);
                            appContext.sendBroadcast(intent);
                            return;
                        }

                        int connectedDeviceType;

                        // The device type comes from the advertised name when there is one.
                        // Otherwise it is looked up in DeviceDatabase by MAC, which needs
                        // connectedDevice and a stored entry.
                        if (connectedDevice != null && connectedDevice.getName() != null) {
                            connectedDeviceType = BleUtils.getDeviceType(connectedDevice);

                        } else {
                            connectedDeviceType = DeviceDatabase.getInstance().findByMacAddress(connectedDevice.getAddress()).getDeviceType();

                        }

                        Object deviceManager = Ble4thApplication.getInstance().getManagerByType(connectedDeviceType);

                        if (deviceManager instanceof ThirdLockManager) {

                            ThirdLockManager lockManager = (ThirdLockManager) deviceManager;
                            lockManager.setListener(BluetoothLockManager.this);
                            lockManager.setSeedKey(sessionKey);
                            lockManager.onDataReceived(reassemble, value[1], connectedDevice);

                        } else if (deviceManager instanceof OldDeviceManager) {

                            OldDeviceManager oldDeviceManager = (OldDeviceManager) deviceManager;

                            if (value[1] != 0x0E) {
                                oldDeviceManager.parseData(reassemble, value[1], connectedDevice);
                            } else {
                                // Type 0x0E packets are decrypted with the XOR of the reversed MAC
                                // bytes and sessionKey. Byte 3 of the extracted frame is then
                                // passed on as the type.
                                byte[] decrypted = BleUtils.aesDecrypt(reassemble, BleUtils.xorWithUid(addressToBytes(connectedDevice), sessionKey));
                                if (decrypted != null) {
                                    byte[] command = BleUtils.extractFrame(decrypted);
                                    oldDeviceManager.parseData(command, command[3], connectedDevice);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit from the try, the early returns included, so the next
                        // packet always starts from an empty list.
                        receivedFrames.clear();
                    }
                }
            }

        }

        // Finishes the fff1 read started in onServicesDiscovered. It stores the gatt, takes the
        // session key and turns on fff2 notifications, which continues the setup in
        // onDescriptorWrite.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger.log("BluetoothLockManager", "onCharacteristicRead");

            synchronized (BluetoothLockManager.class) {

                mainHandler.removeCallbacks(timeOutRunnable);
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    BluetoothLockManager.this.gatt = gatt;

                    byte[] readValue = characteristic.getValue();

                    if (readValue != null && readValue.length >= 16) {
                        // Only a value of at least 16 bytes replaces the key. A shorter value
                        // leaves the previous session key in use.
                        System.arraycopy(readValue, 0, sessionKey, 0, sessionKey.length);
                    }

                    Logger.log("BluetoothLockManager", "onCharacteristicRead printframe");
                    BleUtils.logFrameHex(sessionKey);

                    if (notifyCharacteristic != null) {

                        gatt.setCharacteristicNotification(notifyCharacteristic, true);

                        // Each descriptor of the notify characteristic gets
                        // ENABLE_NOTIFICATION_VALUE. onDescriptorWrite runs for each write the
                        // stack accepts.
                        for (BluetoothGattDescriptor descriptor : notifyCharacteristic.getDescriptors()) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    } else {

                        if (!connectedByMac) {
                            broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                        }
                    }

                } else {

                    if (!connectedByMac) {
                        broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                    }
                    closeGatt(gatt);
                    // Set after closeGatt so a later clean disconnect goes to retryConnect instead
                    // of dropping a queued command.
                    reconnecting = true;
                }
            }
        }

        // Drives multi-frame sending: each successful write takes the next entry from
        // pendingWrites, and once the list is empty the next queued command starts.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Logger.log("BluetoothLockManager", "onCharacteristicWrite");

            synchronized (BluetoothLockManager.class) {

                mainHandler.removeCallbacks(commandTimeoutRunnable);
                mainHandler.removeCallbacks(timeOutRunnable);

                if (Ble4thApplication.getInstance().isVerifying) {
                    Logger.log("BluetoothLockManager", "onCharacteristicWrite Binding");

                    // While verification is in progress a 10 s watchdog is re-armed on every write
                    // callback, whatever its status.
                    mainHandler.postDelayed(timeOutRunnable, 10000);
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (pendingWrites.size() > 0) {

                        byte[] nextFrame = pendingWrites.poll();

                        writeCharacteristic.setValue(nextFrame);
                        // Writes through the gatt field rather than the callback's parameter.
                        BluetoothLockManager.this.gatt.writeCharacteristic(writeCharacteristic);
                        // A pending lock skips the 10 s timeout for this frame and consumes the
                        // flag. Otherwise every frame gets a fresh 10 s watchdog.
                        if (!Ble4thApplication.isLockPending) {
                            Logger.log("BluetoothLockManager", "onCharacteristicWrite isFinishFlag = false");
                            mainHandler.postDelayed(timeOutRunnable, 10000);
                        } else {
                            Ble4thApplication.isLockPending = false;
                        }

                    } else {
                        nextCommand();
                    }

                } else {
                    if (!connectedByMac) {
                        broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                    }
                    closeGatt(gatt);
                    reconnecting = true;
                }

                // The flag is always cleared at the end, so a pending-lock window covers only one
                // write callback.
                Ble4thApplication.isLockPending = false;
            }
        }

        // The last setup step. It marks the MAC as connected (state 1) and then either binds (scan
        // path) or announces the connection and starts the encrypted handshake (MAC path).
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.log("BluetoothLockManager", "onDescriptorWrite status: " + status + " is connected by mac address: " + connectedByMac);

            synchronized (BluetoothLockManager.class) {

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    updateConnectionState(gatt.getDevice().getAddress(), 1);
                    connecting = false;
                    mainHandler.removeCallbacks(commandTimeoutRunnable);
                    mainHandler.removeCallbacks(timeOutRunnable);
                    if (!connectedByMac) {

                        // Scan path: the manager for the advertised type supplies the bind or
                        // origin-key command, which is written directly.
                        int connectedDeviceType = BleUtils.getDeviceType(connectedDevice);
                        Object deviceManager = Ble4thApplication.getInstance().getManagerByType(connectedDeviceType);
                        byte[] command;
                        if (deviceManager instanceof ThirdLockManager) {

                            command = ((ThirdLockManager) deviceManager).getOriginKeyCmd();
                            sendBytes(command);

                        } else if (deviceManager instanceof OldDeviceManager) {

                            command = ((OldDeviceManager) deviceManager).createBindCommand();
                            sendBytes(command);
                        }

                    } else {

                        Logger.log("BluetoothLockManager", "onDescriptorWrite time mill: " + System.currentTimeMillis());

                        Intent write = new Intent("action_ble_return_data");
                        write.putExtra("command", 2);
                        write.putExtra("return_data", gatt.getDevice().getAddress());
                        write.putExtra("result_boolean", true);
                        appContext.sendBroadcast(write);

                        int connectedDeviceType = BleUtils.getDeviceType(connectedDevice);
                        Object deviceManager = Ble4thApplication.getInstance().getManagerByType(connectedDeviceType);

                        if (deviceManager instanceof ThirdLockManager) {

                            final ThirdLockManager manager = (ThirdLockManager) deviceManager;
                            manager.setListener(BluetoothLockManager.this);

                            Logger.log("BluetoothLockManager", "onDescriptorWrite printframe");
                            BleUtils.logFrameHex(sessionKey);
                            manager.setSeedKey(sessionKey);

                            if (!Ble4thApplication.isLockPending) {

                                // Command 148 carries type 0x0E, marker byte 0x94 and the MAC, and
                                // the device seed is added only when a saved origin key exists. It
                                // is dispatched after 500 ms, a delay that any later
                                // removeCallbacksAndMessages(null) will cancel.
                                final EncryptCommand ecmd = new EncryptCommand(appContext, 148, connectedDevice.getAddress());
                                ecmd.setConnected(true);
                                ecmd.setType((byte)0x0E);
                                ecmd.setName(connectedDevice.getAddress());
                                ecmd.appendByte((byte)0x94);
                                ecmd.appendData(connectedDevice.getAddress());
                                byte[] originkey;

                                try {

                                    originkey = manager.getSavedOriginKey(gatt.getDevice().getAddress());

                                    if (originkey != null && originkey.length > 0) {
                                        // The aesKey that sendCommandFrames needs for type-3
                                        // devices is set here. Without a saved origin key it stays
                                        // unset and only a 5 s timeout is armed.
                                        aesKey = BleUtils.aesDecrypt(sessionKey, originkey);
                                        ecmd.appendData(CommandFactory.getDeviceSeed(appContext));

                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                manager.dispatchCommand(ecmd);
                                            }
                                        }, 500);
                                    } else {
                                        Logger.log("BluetoothLockManager", "originkey == null");
                                        mainHandler.removeCallbacks(timeOutRunnable);
                                        mainHandler.postDelayed(timeOutRunnable, 5000);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {

                            // Managers other than ThirdLockManager only turn auto-reconnect on.
                            setAutoReconnect(true);
                        }

                        Logger.log("BluetoothLockManager", "isConnectByMacAddress is false commandQueue: " + commandQueue.size());
                        // The head entry is discarded and the entry after it is handed to
                        // queuePacket.
                        commandQueue.poll();
                        nextCommand();
                    }
                } else {

                    if (!connectedByMac) {
                        broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                    }
                    closeGatt(gatt);
                    reconnecting = true;
                }
            }
        }

        // Completes the MTU request started by stopScan. For example, a grant of 185 with a
        // request pending broadcasts commandCodeUnlock; a grant of 23 broadcasts nothing, and the
        // 10 s timeout armed below later reports commandCodeTimeout.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger.log("BluetoothLockManager", "onMtuChanged mtu = " + mtu);

            synchronized (BluetoothLockManager.class) {

                if (mtu > 100 && mtuPending) {
                    mtuPending = false;

                    broadcastSucceeded(gatt.getDevice().getAddress(), commandCodeUnlock);
                }

                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.removeCallbacks(timeOutRunnable);
                mainHandler.postDelayed(timeOutRunnable, 10000);
            }
        }
    };

    /**
     * Gives the frame length from the head byte, counting the sequence byte plus data. For
     * example, 0x85 gives 5 and 0x45 gives 5, which is 4 data bytes after head and sequence.
     */
    private int frameLength(byte headByte) {
        return (headByte < 0) ? ((headByte & 0xFF) - 0x80) : ((headByte & 0xFF) - 0x40);
    }

    /**
     * Blocks the calling thread, which may be a GATT callback holding a lock. An interruption only
     * ends the sleep early.
     */
    private void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects, waits 50 ms, then closes. Unlike disconnectGatt it leaves the gatt field and
     * the characteristics set, so later checks for a null gatt still see this closed client.
     */
    private synchronized void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) return;
        gatt.disconnect();      // 主动断链
        sleepQuietly(50);
        gatt.close();
        setAutoReconnect(false);
        updateConnectionState(gatt.getDevice().getAddress(), 3);
    }

    /**
     * Must be called before getInstance users touch the adapter or broadcast; it keeps the given
     * context as it is.
     */
    public static void init(Context context) {
        appContext = context;
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Reports a success code in "succeeded_info". result_boolean is false here too, so receivers
     * must tell success from failure by which extras are present.
     */
    private void broadcastSucceeded(String macAddress, int commandCode) {

        Intent intent = new Intent("action_ble_return_data");

        intent.putExtra("succeeded_info", commandCode);
        intent.putExtra("return_data", macAddress);
        intent.putExtra("result_boolean", false);
        appContext.sendBroadcast(intent);
    }

    private void broadcastFailure(String macAddress, int command, int failMsg) {

        Intent intent = new Intent("action_ble_return_data");
        // The command is masked to 0..255 before it is sent.
        intent.putExtra("command", command & 0xFF);
        intent.putExtra("fail_reason", failMsg);
        intent.putExtra("return_data", macAddress);
        intent.putExtra("result_boolean", false);
        appContext.sendBroadcast(intent);
    }

    /**
     * Parses each hex octet of the MAC and stores them in reverse order; "AA:BB:CC:DD:EE:FF"
     * becomes FF EE DD CC BB AA. A null device gives an 8-byte array instead of 6.
     */
    private byte[] addressToBytes(BluetoothDevice device) {

        if (device == null) return new byte[8];
        String[] parts = device.getAddress().split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0;i < parts.length;i++) {
            int value = Integer.parseInt(parts[i], 16);
            // 倒序
            bytes[parts.length - i - 1] = (byte) value;
        }
        return bytes;
    }

    private int isDeviceConnected(BluetoothDevice device) {
        return 0;
    }


    /**
     * Acts only while an unlock is pending. If the connected MAC is already in DeviceDatabase,
     * release drops the link and clears every connection state.
     */
    private synchronized void checkBinding(BluetoothGatt gatt) {

        if (!Ble4thApplication.getInstance().isPendingUnlock) return;
        if (gatt == null) return;
        if (gatt.getDevice() == null) return;

        String macAddress = gatt.getDevice().getAddress();
        if (macAddress == null) {
            return;
        }
        if (macAddress.equals("")) {
            return;
        }
        if (DeviceDatabase.getInstance().findByMacAddress(macAddress) != null) {
            Logger.log("BluetoothLockManager", "disconnect binding addr = " + macAddress);
            release();
        }
    }

    /**
     * The only writer of connectionStates apart from resetConnectionStates, which replaces the
     * whole map.
     */
    private synchronized void updateConnectionState(String macAddress, int connectState) {
        Logger.log("BluetoothLockManager", "updateDeviceConnectionState time mill: " + System.currentTimeMillis() + " macAddress: " + macAddress + " connect state: " + connectState);

        connectionStates.put(macAddress, connectState);
    }

    /**
     * Joins the data of stored frames that share one sequence number. The sizes are summed first
     * so one array can be allocated. A mismatched sequence or an overflowing offset gives null,
     * and frames shorter than their head declares throw, which the caller catches.
     */
    private byte[] reassembleFrames(ArrayList<byte[]> reassembleArray) throws ArrayIndexOutOfBoundsException {

        // 创建总数据字节数组（待组包的数据根据每个颗粒中的总数据减一，再相加
        int length = 0;
        for (int i = 0;i < reassembleArray.size();i++) {

            byte head = reassembleArray.get(i)[0];
            // 减一，去除颗粒序号
            length += frameLength(head) - 1;
        }

        Logger.log("BluetoothLockManager", "data length: " + length);

        byte[] data = new byte[length];

        int seq = 0;
        int prevLength = 0;
        // 遍历待组包的数组，数据拷贝
        for (int seqIndex = 0;seqIndex < reassembleArray.size();seqIndex++) {

            int currentLength;

            if (seqIndex == 0) {

                // 记录头颗粒序号
                seq = reassembleArray.get(seqIndex)[1] & 0xFF;

                // 拷贝实际DATA 剔除 LEN 和序号 , 去除 LEN
                System.arraycopy(reassembleArray.get(seqIndex), 2, data, 0, frameLength(reassembleArray.get(seqIndex)[0]) - 1);
                currentLength = frameLength(reassembleArray.get(seqIndex)[0]);
            } else {
                // 记录序号
                int pSeq = reassembleArray.get(seqIndex)[1] & 0xFF;

                // 检查序号是否相同
                if (seq == pSeq) {
                    // 判断是否超出最大边界
                    if (prevLength < data.length) {

                        System.arraycopy(reassembleArray.get(seqIndex), 2, data, prevLength, frameLength(reassembleArray.get(seqIndex)[0]) - 1);
                        currentLength = frameLength(reassembleArray.get(seqIndex)[0]);
                    } else {
                        return null;
                    }
                } else {

                    return null;
                }
            }
            // Moves the write offset by the data bytes just copied, which is the length minus its
            // sequence byte.
            prevLength += currentLength - 1;
        }

        return data;
    }

    /**
     * Scan-path connect: marks the link as not MAC-driven and cancels every pending timer.
     * autoConnect is off, and LE transport is requested on M and later.
     */
    private void connectDevice(BluetoothDevice device) {
        connecting = true;
        connectedByMac = false;
        retryingConnect = false;
        mainHandler.removeCallbacksAndMessages(null);
        Logger.log("BluetoothLockManager", "connect test connectDevice time time mill: " + System.currentTimeMillis());
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE) :
                device.connectGatt(appContext, false, gattCallback);
    }

    /**
     * Retries are skipped in the background, while an unlock is pending and while verifying.
     * Otherwise up to 10 attempts go through connectBleDevice; the next call after that broadcasts
     * BLEERROR 3 and resets the counter.
     */
    private void retryConnect(final String macAddress) {

        Logger.log("BluetoothLockManager", "retryConnect macAddress: " + macAddress + " isReconnect: " + reconnecting);

        if(Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance()) || Ble4thApplication.getInstance().isPendingUnlock) {
            return;
        } else if(Ble4thApplication.getInstance().isVerifying) {
            return;
        } else if(retryCount < 10) {
            retryCount++;
            retryingConnect = false;
            connectBleDevice(macAddress);
        } else {
            retryCount = 0;
            Intent reconnectErrIntent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            reconnectErrIntent.putExtra("key_error", 3);
            reconnectErrIntent.putExtra("return_data", macAddress);
            appContext.sendBroadcast(reconnectErrIntent);
            mainHandler.removeCallbacks(timeOutRunnable);
        }
    }

    /**
     * Picks the key for splitting: aesKey for type-3 devices (sending is refused without it), no
     * key for unconnected commands, otherwise the app UID XOR sessionKey. It writes the first
     * frame and leaves the rest in pendingWrites.
     */
    private boolean sendCommandFrames(PacketSplitter command) {

        receivedFrames.clear();
        boolean isSuccess = false;

        if (writeCharacteristic != null && gatt != null) {
            ArrayList<byte[]> frames = new ArrayList<>();

            // The command's MAC must be stored in DeviceDatabase; the type lookup dereferences the
            // result.
            if (DeviceDatabase.getInstance().findByMacAddress(command.getName()).getDeviceType() == 3) {
                    if (aesKey == null) {
                        Logger.log("BluetoothLockManager", "aesKey is null");
                        return false;
                    }
                    frames = command.split(aesKey);
            } else {
                if (!command.isConnected()) {
                    frames = command.split(null);
                } else {
                    byte[] uid = BleUtils.getOrCreateAppUid(appContext);
                    byte[] wrapperKey = BleUtils.xorWithUid(uid, sessionKey);
                    frames = command.split(wrapperKey);
                }

            }

            // Replaces any frames still left from an earlier command.
            pendingWrites.clear();

            if (frames != null) {
                for (int i = 0;i < frames.size();i++) {

                    pendingWrites.add(frames.get(i));
                }

                byte[] firstFrame = pendingWrites.poll();
                writeCharacteristic.setValue(firstFrame);
                isSuccess = gatt.writeCharacteristic(writeCharacteristic);

                Logger.log("BluetoothLockManager", "sendCmd isSuccess: " + isSuccess);
                // 如果发送失败 重新建立连接
                if (!isSuccess) {
                    // If the first write is refused, the MAC is marked 3 so the reconnect below
                    // passes its state check.
                    updateConnectionState(gatt.getDevice().getAddress(), 3);
                    connectBleDevice(connectedDevice.getAddress());
                }
            }
        }

        return isSuccess;
    }

    /**
     * MAC-path connect. It returns early when Bluetooth is off. A gatt for another MAC is closed
     * at once, and the real work runs 100 ms later on the main thread, only in the foreground with
     * the screen on.
     */
    private synchronized void connectBleDevice(String macAddress) {

        if (BleUtils.sendErrorIfBluetoothOff(appContext, bluetoothAdapter)) return;

        reconnecting = false;
        mainHandler.removeCallbacksAndMessages(null);

        if (gatt != null && !gatt.getDevice().getAddress().equals(macAddress)) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                synchronized (BluetoothLockManager.class) {

                    if(Ble4thApplication.isAppInBackground(appContext) || !Ble4thApplication.isScreenOn(appContext)) {
                        return;
                    }

                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                    // A new connect starts only for state 3 or when there is no gatt. State 1 just
                    // rebroadcasts command 148, and state 2 with a gatt does nothing, so duplicate
                    // requests do not stack.
                    if ((getConnectionState(device.getAddress()) == 3) || gatt == null) {
                        Logger.log("BluetoothLockManager", "connect test time time mill: " + System.currentTimeMillis());
                        Logger.log("BluetoothLockManager", "connect test getRemoteDevice time time mill: " + System.currentTimeMillis() + " isconnected: " + isDeviceConnected(device));

                        Intent writeIntent = new Intent("action_ble_return_data");
                        writeIntent.putExtra("command", 3);
                        writeIntent.putExtra("return_data", device.getAddress());
                        writeIntent.putExtra("result_boolean", true);
                        appContext.sendBroadcast(writeIntent);

                        connectedDevice = device;
                        // State 2 marks the attempt under way until onDescriptorWrite sets 1 or a
                        // failure path sets 3.
                        updateConnectionState(connectedDevice.getAddress(), 2);

                        if (device != null) {
                            connectedByMac = true;
                            connecting = true;
                            reconnecting = true;
                            bluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
                            // The old client is closed before a new one takes the field.
                            if (gatt != null) {
                                gatt.close();
                            }
                            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                    device.connectGatt(appContext.getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE) : device.connectGatt(appContext.getApplicationContext(), false, gattCallback);

                            mainHandler.removeCallbacksAndMessages(null);
                            mainHandler.removeCallbacks(commandTimeoutRunnable);
                            // commandTimeoutRunnable gives up on this attempt if setup has not
                            // finished within DEFAULT_SCAN_TIMEOUT (10 s).
                            mainHandler.postDelayed(commandTimeoutRunnable, DEFAULT_SCAN_TIMEOUT);
                        }
                    } else if (getConnectionState(device.getAddress()) == 1) {
                        Intent alreadyIntent = new Intent("action_ble_return_data");
                        alreadyIntent.putExtra("command", 148);
                        alreadyIntent.putExtra("return_data", device.getAddress());
                        alreadyIntent.putExtra("result_boolean", true);
                        appContext.sendBroadcast(alreadyIntent);
                    }
                }
            }
        }, 100);
    }

    /**
     * Removes in place through the LinkedBlockingQueue iterator, keeping the order of the other
     * entries.
     */
    private void removeCommands(String macAddress) {
        Iterator<PacketSplitter> iterator = commandQueue.iterator();

        while (iterator.hasNext()) {

            PacketSplitter command = iterator.next();

            if (command.getName().equals(macAddress)) {
                iterator.remove();
            }
        }
    }


    /**
     * A MAC that was never recorded reads as state 3, so such a device is treated as disconnected.
     */
    private synchronized int getConnectionState(String macAddress) {
        int state;
        if (connectionStates.containsKey(macAddress)) {
            Logger.log("BluetoothLockManager", "getDeviceConnectionState macAddress: " + macAddress + " state: " + String.valueOf(connectionStates.get(macAddress)));
            state = connectionStates.get(macAddress);
        } else {
            state = 3;
        }

        return state;
    }

    /**
     * Lazy creation under both the method lock and the class lock. Callers get the BleConnection
     * interface.
     */
    public static synchronized BleConnection getInstance() {

        if (instance == null) {

            synchronized (BluetoothLockManager.class) {

                if (instance == null) {
                    instance = new BluetoothLockManager();
                }
            }
        }
        return instance;
    }

    private void resetConnectionStates() {
        connectionStates = new HashMap<>();
    }

    /**
     * Commands taken here still go through queuePacket's 200 ms delay.
     */
    private void nextCommand() {

        Logger.log("BluetoothLockManager", "nextCommand");
        if (commandQueue.size() > 0) {

            Logger.log("BluetoothLockManager", "nextCommand command queue size: " + commandQueue.size());
            queuePacket(commandQueue.poll());
        }
    }


    /**
     * Full teardown: clears reconnecting, closes the client, marks its MAC 3, nulls the gatt and
     * both characteristics, and turns auto-reconnect off.
     */
    private synchronized void disconnectGatt() {

        if (gatt != null) {

            reconnecting = false;
            gatt.disconnect();
            gatt.close();
            // Must run before gatt is nulled on the next line, because the MAC is read from it.
            updateConnectionState(gatt.getDevice().getAddress(), 3);
            gatt = null;
            writeCharacteristic = null;
            notifyCharacteristic = null;
            setAutoReconnect(false);
        }
    }

    /**
     * Starts a MAC connect and queues the command only if the MAC reads state 3 now. The state
     * change in connectBleDevice is 100 ms away, so this check sees the state from before the
     * attempt. An unknown MAC is queued; a connected one (1) is not.
     */
    @Override
    public synchronized void sendPacket(PacketSplitter command) {

        Logger.log("BluetoothLockManager", "connect time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size() + " mac address: " +command.getName());

        if (BleUtils.sendErrorIfBluetoothOff(appContext, bluetoothAdapter)) return;
        if (command == null) return;
        retryingConnect = true;
        connectBleDevice(command.getName());

        if (getConnectionState(bluetoothAdapter.getRemoteDevice(command.getName()).getAddress()) == 3) {

            commandQueue.add(command);
        }
    }

    /**
     * Starts a legacy LE scan for DEFAULT_SCAN_TIMEOUT (10 s). It clears the previous best
     * candidate and stops any earlier scan, and scanTimerRunnable chooses the device afterwards.
     */
    @Override
    public synchronized void connect(String address) {

        mainHandler.removeCallbacksAndMessages(null);

        if (BleUtils.sendErrorIfBluetoothOff(appContext, bluetoothAdapter)) return;
        bestDevice = null;
        bestRssi = 0;

        if (leScanCallback != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        bluetoothAdapter.startLeScan(leScanCallback);

        mainHandler.removeCallbacks(scanTimerRunnable);
        mainHandler.postDelayed(scanTimerRunnable, DEFAULT_SCAN_TIMEOUT);
    }

    @Override
    public void setAutoReconnect(boolean b) {
        this.autoReconnect = b;
    }

    /**
     * Depends only on the adapter being enabled, not on any gatt link.
     */
    @Override
    public synchronized boolean isConnected() {
        if(!bluetoothAdapter.isEnabled()) return false;
        return true;
    }

    /**
     * Replaces pendingWrites with the given frames and writes the first through sendBytes;
     * onCharacteristicWrite sends the rest. A 5 s command timeout covers the exchange unless a
     * lock is pending.
     */
    @Override
    public synchronized boolean sendPackets(ArrayList<byte[]> frames) {

        if (frames == null) {
            Logger.log("BluetoothLockManager", "commands is null");
            return false;
        }

        mainHandler.removeCallbacks(commandTimeoutRunnable);
        mainHandler.removeCallbacks(timeOutRunnable);

        if (!Ble4thApplication.isLockPending) {

            mainHandler.postDelayed(commandTimeoutRunnable, 5000);
        }

        pendingWrites.clear();

        for (int i = 0; i < frames.size(); i++) {
            // 入队
            pendingWrites.add(frames.get(i));
        }
        return sendBytes(pendingWrites.poll());
    }


    /**
     * Writes one value to fff1. With no gatt or characteristic it reconnects to connectedDevice,
     * which must be set, and returns false. A refused write also reconnects unless a lock is
     * pending.
     */
    @Override
    public synchronized boolean sendBytes(byte[] bytes) {
        Logger.log("BluetoothLockManager", "sendCmd");

        receivedFrames.clear();
        boolean isSuccess;

        if (writeCharacteristic == null || gatt == null) {

            if (!Ble4thApplication.isLockPending) {
                updateConnectionState(connectedDevice.getAddress(), 3);
                connectBleDevice(connectedDevice.getAddress());
            }
            return false;
        }

        writeCharacteristic.setValue(bytes);
        isSuccess = gatt.writeCharacteristic(writeCharacteristic);
        Logger.log("BluetoothLockManager", "getOriginKeyCmd isSuccess: " + isSuccess);
        // 如果发送失败 重新建立连接
        if (!isSuccess && !Ble4thApplication.isLockPending) {
            updateConnectionState(gatt.getDevice().getAddress(), 3);
            connectBleDevice(connectedDevice.getAddress());
        }
        // A refused write ends any pending-lock window.
        if (!isSuccess) {
            Ble4thApplication.isLockPending = false;
        }

        return isSuccess;
    }


    @Override
    public synchronized void disconnect() {
        BleUtils.sendErrorIfBluetoothOff(appContext, bluetoothAdapter);
    }

    /**
     * Tears down the link for the command's MAC: cancels every timer, drops that MAC's queued
     * commands, and disconnects if it is the current gatt, otherwise only marks it 3.
     */
    @Override
    public synchronized void receivePacket(PacketSplitter command) {

        mainHandler.removeCallbacksAndMessages(null);

        if (gatt != null) {
            Logger.log("BluetoothLockManager", "disconnect name: " + gatt.getDevice().getName() + " time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size());
            Logger.log("BluetoothLockManager", "disconnect basecommand: bluetootGatt" + gatt.getDevice().getAddress() + " command macaddress: " + command.getName());
        }

        if (!bluetoothAdapter.isEnabled()) return;


        if (BleUtils.sendErrorIfBluetoothOff(appContext, bluetoothAdapter)) return;
        // 移除队列中所有该MAC的命令
        removeCommands(command.getName());

        if (gatt != null && gatt.getDevice().getAddress().equals(command.getName())) {
            disconnectGatt();
        } else {
            updateConnectionState(command.getName(), 3);
        }
    }

    @Override
    public boolean checkAddress(String macAddress) {
        // Only state 1, reached after notifications are enabled, counts as connected.
        return (getConnectionState(macAddress) == 1);
    }

    /**
     * Keeps the strongest-RSSI device whose name BleUtils recognises; devices without a name are
     * ignored.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] arg2) {

            if (device != null)
            Logger.log("BluetoothLockManager", "device name: " + device.getName() + " rssi: " + rssi);
            if (device == null) return;

            if (device.getName() != null && BleUtils.isKnownDeviceName(device.getName())) {

                if (bestDevice == null || bestRssi < rssi) {
                    bestDevice = device;
                    bestRssi = rssi;
                }
            }
        }

    };

    /**
     * Ends the scan. Nothing is reported in the background or with the screen off. Otherwise it
     * broadcasts command 1 with reason 2 when nothing was found, or reason 1 when the best device
     * is already stored, and only connects to a new device.
     */
    private Runnable scanTimerRunnable = new Runnable() {

        @Override
        public void run() {

            if (bestDevice != null) {
                Logger.log("BluetoothLockManager", "mScheduleTimer name: " + bestDevice.getName());
            }
            mainHandler.removeCallbacks(this);
            bluetoothAdapter.stopLeScan(leScanCallback);

            if (Ble4thApplication.isAppInBackground(appContext) || !Ble4thApplication.isScreenOn(appContext)) return;

            Logger.log("BluetoothLockManager", "bestDevice == null: " + (bestDevice == null));

            Intent intent = new Intent("action_ble_return_data");
            intent.putExtra("command", 1);

            if(bestDevice != null) {
                Logger.log("BluetoothLockManager", "bestDevice: " + bestDevice.getName());

                if(DeviceDatabase.getInstance().containsMacAddress(bestDevice.getAddress())) {
                    intent.putExtra("fail_reason", 1);
                    intent.putExtra("result_boolean", false);
                    appContext.sendBroadcast(intent);
                } else {
                    connectedDevice = bestDevice;
                    connectDevice(bestDevice);
                }

            } else {
                intent.putExtra("result_boolean", false);
                intent.putExtra("fail_reason", 2);
                appContext.sendBroadcast(intent);
            }


        }
    };

    /**
     * Runs the command 200 ms later on the main thread, after cancelling every pending runnable.
     * Code 2 connects, code 3 disconnects, and other codes go to the manager for the stored device
     * type.
     */
    @Override
    public synchronized void queuePacket(PacketSplitter command) {

        if (BleUtils.sendErrorIfBluetoothOff(appContext, bluetoothAdapter)) return;

        // 200 ms 后发送命令
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.removeCallbacks(timeOutRunnable);

                // The int literal 0xFFFFFFFF equals -1. That status opens a pending-lock window
                // with no timeout; any other status arms a 5 s watchdog.
                if (command.getStatus() == 0xFFFFFFFF) {
                    Ble4thApplication.isLockPending = true;
                } else {

                    mainHandler.postDelayed(timeOutRunnable, 5000);
                }

                byte[] payload = command.getPayload();

                if (command.getCommandCode() == 2) {

                    sendPacket(command);
                    return;
                } else if (command.getCommandCode() == 3) {

                    disconnectGatt();
                    return;
                }

                // A MAC missing from DeviceDatabase sends nothing, but the 5 s watchdog armed
                // above still fires.
                DeviceBean device = DeviceDatabase.getInstance().findByMacAddress(command.getName());

                if (device != null) {

                    int deviceType = device.getDeviceType();
                    Object deviceManager = Ble4thApplication.getInstance().getManagerByType(deviceType);

                    if (deviceManager instanceof ThirdLockManager) {

                        ThirdLockManager manager = (ThirdLockManager) deviceManager;

                        manager.setListener(BluetoothLockManager.this);
                        manager.setSeedKey(sessionKey);
                        manager.dispatchCommand(command);

                    } else if (deviceManager instanceof OldDeviceManager) {

                        sendCommandFrames(command);
                    }
                }
            }
        }, 200);
    }

    @Override
    public void bond(String macAddress) {

        // Marking the MAC 3 lets the next connectBleDevice open a new link for it.
        updateConnectionState(macAddress, 3);
    }

    @Override
    public void startScan() {

        // Only arms the MAC-size request; stopScan issues it, so startScan must come first.
        mtuPending = true;
    }

    @Override
    public void stopScan() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mtuPending && gatt != null) {

                // Sent on the current gatt only; the reply arrives in onMtuChanged.
                gatt.requestMtu(185);
            }
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void reset() {

        reconnecting = false;
        disconnectGatt();
    }

    /**
     * Like disconnectGatt, but it throws away every recorded connection state afterwards, even
     * when there was no gatt, so all MACs read as 3.
     */
    @Override
    public void release() {

        if (gatt != null) {

            reconnecting = false;
            gatt.disconnect();
            gatt.close();
            writeCharacteristic = null;
            notifyCharacteristic = null;
            gatt = null;
            setAutoReconnect(false);
        }

        resetConnectionStates();
    }
}
