package com.velvara.bluetoothunlock.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.command.CommandFactory;
import com.velvara.bluetoothunlock.Main.command.HeaderCommand;
import com.velvara.bluetoothunlock.Main.command.IdleCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.ble.BleConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the stand-in lock through the app's BluetoothLockManager: adds a type 3 lock, connects and
 * unlocks; sends it the management commands CommandFactory builds; adds and connects a type 2 lock.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInLockTest {

    private final List<Intent> replies = new ArrayList<>();

    /** The app's singletons outlive a test in Robolectric's sandbox; each test starts them afresh. */
    @org.junit.Before
    public void freshSingletons() {
        for (Class<?> type : new Class<?>[]{com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager.class,
                com.velvara.bluetoothunlock.Manager.bluetooth.ThirdLockManager.class,
                com.velvara.bluetoothunlock.Manager.bluetooth.OldDeviceManager.class, DeviceDatabase.class}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    @Test
    public void addConnectUnlock() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter());
        StandInLock lock = StandInLock.install(3);
        BleConnection manager = Ble4thApplication.getInstance().getBleManager();

        // add: scan, origin key, verify (as AddDoorActivity does)
        manager.connect("");
        Ble4thApplication.getInstance().isVerifying = true;
        idle(11);
        Intent bound = reply(17);
        assertNotNull("bind reply", bound);
        assertTrue(bound.getBooleanExtra("bind_result", false));
        DeviceBean bean = bound.getParcelableExtra("bind_data");
        assertEquals(lock.mac, bean.getMacAddress());
        assertEquals(3, bean.getDeviceType());
        DeviceDatabase.getInstance().addDevice(bean, false);
        Ble4thApplication.getInstance().isPendingUnlock = false;
        Ble4thApplication.getInstance().isVerifying = false;
        assertEquals(1, lock.users(3).size());

        // connect (as KeyFragment does when its page is selected): the 0x94 verify
        manager.reset();
        replies.clear();
        IdleCommand idleCommand = new IdleCommand(app, 2, lock.mac);
        idleCommand.setName(lock.mac);
        manager.sendPacket(idleCommand);
        idle(2);
        Intent verified = reply(148);
        assertNotNull("verify reply", verified);
        assertTrue(verified.getBooleanExtra("result_boolean", false));

        // unlock (as KeyFragment's open button does)
        HeaderCommand command = new HeaderCommand(app, 1, lock.mac);
        command.setConnected(true);
        command.setType((byte) 0x0e);
        command.setStatus((byte) 0x20);
        command.setName(lock.mac);
        command.setPayload(CommandFactory.buildUnlockData(app, true));
        manager.queuePacket(command);
        idle(1);
        Intent opened = reply(0x21);
        assertNotNull("unlock reply", opened);
        assertEquals(lock.getShareKeys(), CommandFactory.parseKeys(CommandFactory.extractData(opened.getByteArrayExtra("return_data")), true));
        assertEquals(1, lock.getRecords().size());
        assertEquals(3, lock.getRecords().get(0).type);
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter("action_ble_return_data");
        filter.addAction("android.intent.action.user_manager");
        return filter;
    }

    @Test
    public void manage() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter());
        StandInLock lock = StandInLock.install(3);
        BleConnection manager = Ble4thApplication.getInstance().getBleManager();
        manager.connect("");
        Ble4thApplication.getInstance().isVerifying = true;
        idle(11);
        DeviceBean bean = reply(17).getParcelableExtra("bind_data");
        DeviceDatabase.getInstance().addDevice(bean, false);
        Ble4thApplication.getInstance().isVerifying = false;
        manager.reset();
        IdleCommand idleCommand = new IdleCommand(app, 2, lock.mac);
        idleCommand.setName(lock.mac);
        manager.sendPacket(idleCommand);
        idle(2);
        assertTrue(reply(148).getBooleanExtra("result_boolean", false));

        send(lock, 0x31, CommandFactory.buildLogin("654321"));
        assertEquals(false, reply(0x31).getBooleanExtra("result_boolean", true));
        send(lock, 0x31, CommandFactory.buildLogin("123456"));
        assertEquals(true, reply(0x31).getBooleanExtra("result_boolean", false));
        send(lock, 0x4A, CommandFactory.buildAbilityRequest(0));
        assertEquals(0x0F, reply(0x4B).getByteExtra("response", (byte) 0));
        send(lock, 0x3C, CommandFactory.buildValidPeriodData(0, "ffff", 1, new java.util.Date(0), new java.util.Date(86400000L * 20000), "08:00", "18:30", "2 3"));
        assertTrue(reply(0x3C).getBooleanExtra("result_boolean", false));
        send(lock, 0x33, CommandFactory.buildAddUserCommand(0, "Anna", "246810"));
        assertTrue(reply(0x33).getBooleanExtra("result_boolean", false));
        assertEquals(1, lock.users(0).get(0).mode);
        send(lock, 0x3D, CommandFactory.buildUserListQuery(0x3D, 0));
        ArrayList<com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo> users = reply(0x3F).getParcelableArrayListExtra("response");
        assertEquals(1, users.size());
        assertEquals("Anna", users.get(0).getUserName());
        assertEquals("0002", users.get(0).getUserId());
        send(lock, 0x37, CommandFactory.buildModifyUserData(0, "0002", "Bea", 3));
        assertEquals("Bea", lock.users(0).get(0).name);
        send(lock, 0x32, CommandFactory.buildResetPassword("111111"));
        assertEquals("111111", lock.getAdminPassword());
        send(lock, 0x40, CommandFactory.createPatternSet((byte) 2));
        send(lock, 0x41, CommandFactory.createPatternQuery());
        assertEquals(2, reply(0x42).getByteArrayExtra("return_data")[5]);
        send(lock, 0x60, CommandFactory.buildThirdLockVersionRequest());
        assertNotNull(reply(0x62));
        send(lock, 0x63, CommandFactory.buildLockVersionRequest());
        assertEquals(lock.getLockVersion(), CommandFactory.parseLockVersion(reply(0x61).getByteArrayExtra("return_data")));
        send(lock, 0x64, CommandFactory.buildDeviceTypeRequest());
        assertNotNull(reply(0x64));
        manager.sendBytes(CommandFactory.buildBleVersionRequest());
        idle(1);
        assertEquals(lock.getBleVersion(), new String(reply(5).getByteArrayExtra("return_data")).trim());
        send(lock, 0x4F, CommandFactory.buildCardCommand(0x4F, 0));
        assertEquals(0x4F, lock.getEnrolling());
        lock.reportCard(255, "a1b2c3d4");
        idle(1);
        assertEquals("a1b2c3d4", ((com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo) reply(0x50).getParcelableExtra("response_data")).getCardNumber());
        send(lock, 0x22, CommandFactory.createRecordPayload(app, (byte) 1, ""));
        Intent records = null;
        for (Intent intent : replies) if (intent.hasExtra("record_end")) records = intent;
        assertNotNull(records);
        byte[] file = new byte[70];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        ArrayList<Byte> list = new ArrayList<>();
        for (byte b : file) list.add(b);
        send(lock, 0x70, CommandFactory.buildUpgradeStartPacket(com.velvara.bluetoothunlock.Utils.BleUtils.longToBytesLE(4, 70), CommandFactory.calculateCrc(list), (byte) 1));
        assertNotNull(reply(0x71));
        for (int block = 0; block < 3; block++) send(lock, 0x72, CommandFactory.buildDataPacketWithStatus(0x72, file, block, 0));
        send(lock, 0x74, CommandFactory.buildSimplePayload((byte) 0x74));
        assertEquals(0, reply(0x75).getByteArrayExtra("return_data")[5]);
        assertTrue(java.util.Arrays.equals(file, lock.getFirmware()));
        lock.deletePhone();
        idle(1);
        assertNotNull(reply(64));
        assertEquals(null, DeviceDatabase.getInstance().findByMacAddress(lock.mac));
        assertEquals(0, lock.users(3).size());
    }

    @Test
    public void oldLock() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter());
        StandInLock lock = StandInLock.install(2);
        BleConnection manager = Ble4thApplication.getInstance().getBleManager();
        manager.connect("");
        Ble4thApplication.getInstance().isVerifying = true;
        idle(11);
        Intent bound = reply(1);
        assertTrue(bound.getBooleanExtra("result_boolean", false));
        DeviceBean bean = bound.getParcelableExtra("bind_data");
        assertEquals(2, bean.getDeviceType());
        DeviceDatabase.getInstance().addDevice(bean, false);
        Ble4thApplication.getInstance().isVerifying = false;
        assertEquals("V1.0.2024.01.01", app.getSharedPreferences("version", Context.MODE_PRIVATE).getString(lock.mac, ""));
        manager.reset();
        replies.clear();
        IdleCommand idleCommand = new IdleCommand(app, 2, lock.mac);
        idleCommand.setName(lock.mac);
        manager.sendPacket(idleCommand);
        idle(2);
        assertTrue(reply(2).getBooleanExtra("result_boolean", false));
        assertTrue(lock.isConnected());
    }

    private void send(StandInLock lock, int op, byte[] payload) {
        replies.clear();
        com.velvara.bluetoothunlock.Manager.ble.PacketSplitter command = op == 0x31
                ? new com.velvara.bluetoothunlock.Main.command.NamedCommand(RuntimeEnvironment.getApplication(), op, lock.mac)
                : new com.velvara.bluetoothunlock.Main.command.EncryptCommand(RuntimeEnvironment.getApplication(), op, lock.mac);
        command.setConnected(true);
        command.setType((byte) 14);
        command.setStatus((byte) op);
        command.setName(lock.mac);
        command.setPayload(payload);
        Ble4thApplication.getInstance().getBleManager().queuePacket(command);
        idle(1);
    }

    private Intent reply(int command) {
        for (Intent intent : replies) {
            if (intent.getIntExtra("command", -1) == command) return intent;
        }
        return null;
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
