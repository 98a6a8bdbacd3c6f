/*
 * Tests EncryptCommand end to end: how one command is split into encrypted link frames, and
 * whether one queued on the app's BLE manager reaches the lock with its answer coming back by
 * broadcast. It also checks that a refused GATT write is followed by a new link with the old one
 * closed, and that OldDeviceManager passes an old lock's one-byte unbind message on. Results are
 * seen through broadcasts on "android.intent.action.user_manager" and through the Robolectric
 * shadow of the lock's Bluetooth device.
 */
package com.velvara.bluetoothunlock.Main.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.Manager.bluetooth.OldDeviceManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EncryptCommandTest {

    /** The link frames of an encrypted command, joined and decrypted, give its inner frame back. */
    @Test
    public void anEncryptedCommandReadsBackToItsInnerFrame() throws Exception {
        // A 16-byte key, the size AES-128 takes.
        byte[] key = "0123456789abcdef".getBytes();
        String mac = "C0:DE:00:00:00:03";
        EncryptCommand command = new EncryptCommand(RuntimeEnvironment.getApplication(), 0x94, mac);
        command.setConnected(true);
        // The inner frame is the command byte followed by the mac as text, matching
        // buildFrame(0x94, mac bytes) below.
        command.appendByte((byte) 0x94);
        command.appendData(mac);

        ArrayList<byte[]> frames = command.split(key);
        assertEquals(2, frames.size());
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            // The header byte holds 0x40 on every frame but the last and 0x80 on the last, with
            // the count of bytes after it in the low six bits. A last frame of 12 bytes therefore
            // starts with 0x80 | 11 = 0x8B, and no frame can be longer than 64 bytes.
            assertEquals(i == frames.size() - 1 ? 0x80 : 0x40, frame[0] & 0xC0);
            assertEquals(frame.length - 1, frame[0] & 0x3F);
            assertEquals(0x0E, frame[1]);
            // The bytes from index 2 on are ciphertext, and joined in order they decrypt as one
            // block of data.
            cipher.write(frame, 2, frame.length - 2);
        }
        byte[] inner = BleUtils.extractFrame(BleUtils.aesDecrypt(cipher.toByteArray(), key));
        assertArrayEquals(CommandFactory.buildFrame(0x94, mac.getBytes()), inner);
    }

    /** A records request sent as a command of kind 0x0A goes to the connected lock, and its records come back. */
    @Test
    public void aRecordCommandOfKind0AReachesTheLock() {
        Flow flow = new Flow();
        StandInLock.Record record = new StandInLock.Record();
        record.type = 3;
        record.time = 1700000000L;
        record.name = "Phone 1";
        flow.lock.getRecords().add(record);
        flow.main();
        final List<Object> records = new ArrayList<>();
        flow.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that carry response_data add to the list.
                if (intent.hasExtra("response_data")) records.addAll((List<?>) intent.getSerializableExtra("response_data"));
            }
        }, new IntentFilter("android.intent.action.user_manager"));

        EncryptCommand command = new EncryptCommand(flow.app, 0x0A, flow.lock.mac);
        command.setName(flow.lock.mac);
        command.setConnected(true);
        command.setType((byte) 14);
        command.setStatus((byte) 34);
        command.setPayload(CommandFactory.createRecordPayload(flow.app, (byte) 0x10, null));
        Ble4thApplication.getInstance().getBleManager().queuePacket(command);
        // The 2 s let the queued command be written, answered and broadcast.
        Flow.idle(2000);
        // Exactly the one seeded record comes back.
        assertEquals(1, records.size());
    }

    /** A write the link refuses makes a new link to the lock, and the old one is closed, not left open. */
    @Test
    public void aFailedWriteReconnectsAndClosesTheOldLink() {
        Flow flow = new Flow();
        flow.main();
        flow.manager();
        List<BluetoothGatt> links = shadowOf(flow.lock.device).getBluetoothGatts();
        // The last link in the shadow's list is the one in use.
        BluetoothGatt old = links.get(links.size() - 1);
        // Every write on that link now fails with ERROR_UNKNOWN, so the login's first write is
        // refused.
        shadowOf(old).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        flow.login(R.id.open_lock_record, flow.lock.getAdminPassword());
        Flow.idle(3000);
        links = shadowOf(flow.lock.device).getBluetoothGatts();
        assertTrue(links.get(links.size() - 1) != old);
        assertTrue(shadowOf(old).isClosed());
        assertTrue(flow.lock.isConnected());
    }

    /** An old lock's unbind message of one byte other than 0x01 is passed on to the screens like any other. */
    @Test
    public void anOldLocksOneByteUnbindMessageIsPassedOn() {
        Flow.freshSingletons();
        ReflectionHelpers.setStaticField(BleUtils.class, "lastClickTime", 0L); // its wall-clock guard, as Flow.tap
        Context app = RuntimeEnvironment.getApplication();
        final int[] command = {-1};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                command[0] = intent.getIntExtra("command", -1);
            }
        }, new IntentFilter("android.intent.action.user_manager"));
        // A payload of the single byte 0x00 for command 0x02, which the receiver expects to find
        // in its command extra.
        OldDeviceManager.getInstance(app).parseData(new byte[]{0x00}, 0x02, null);
        // Runs the broadcast's delivery on the main looper.
        Flow.idle(0);
        assertEquals(0x02, command[0]);
    }
}
