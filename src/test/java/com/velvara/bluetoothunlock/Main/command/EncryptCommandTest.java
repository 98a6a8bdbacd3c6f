package com.velvara.bluetoothunlock.Main.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptCommandTest {

    /** The link frames of an encrypted command, joined and decrypted, give its inner frame back. */
    @Test
    public void anEncryptedCommandReadsBackToItsInnerFrame() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        String mac = "C0:DE:00:00:00:03";
        EncryptCommand command = new EncryptCommand(RuntimeEnvironment.getApplication(), 0x94, mac);
        command.setConnected(true);
        command.appendByte((byte) 0x94);
        command.appendData(mac);

        ArrayList<byte[]> frames = command.split(key);
        assertEquals(2, frames.size());
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            assertEquals(i == frames.size() - 1 ? 0x80 : 0x40, frame[0] & 0xC0);
            assertEquals(frame.length - 1, frame[0] & 0x3F);
            assertEquals(0x0E, frame[1]);
            cipher.write(frame, 2, frame.length - 2);
        }
        byte[] inner = BleUtils.extractFrame(BleUtils.aesDecrypt(cipher.toByteArray(), key));
        assertArrayEquals(CommandFactory.buildFrame(0x94, mac.getBytes()), inner);
    }
}
