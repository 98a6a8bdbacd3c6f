/*
 * Stores string values encrypted with AES/CBC under names kept in plain text. The constructor
 * loads the key from the companion "_KEY" file, or makes a random 16-byte key and writes it there.
 * put encrypts and commits, and the int and boolean forms store the value's text. getString and
 * getInt decrypt on read. Any GeneralSecurityException is rethrown as IllegalStateException, so
 * callers see unchecked failures.
 */
package com.velvara.bluetoothunlock.Setting.Security.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values are kept encrypted with AES. The key is made at random on
 * first use and kept in a private file of its own, named after this one with "_KEY". Names stay
 * plain, so a plain reader of the same file can still tell whether a value is set; an empty
 * string is kept as an empty string for that reason.
 */
public class SecurePreferences {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * CBC needs an IV for every value. encrypt makes one at random and stores it in front of the
     * cipher text, and decrypt reads it back from there.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private SharedPreferences prefs;
    private SecretKeySpec secretKey;

    public static SecurePreferences getInstance(Context context, String file) {
        // Every call builds a new object, but all objects for the same file share the one key
        // stored in its key file.
        return new SecurePreferences(context, file);
    }

    private SecurePreferences(Context context, String file) {
        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // The key lives in a second private file, file + "_KEY". Clearing that file loses the key,
        // and values already stored can then no longer be decrypted.
        SharedPreferences keyPrefs = context.getSharedPreferences(file + "_KEY", Context.MODE_PRIVATE);
        String key = keyPrefs.getString("KEY", null);
        // Only the first use creates a key. commit writes it synchronously, before any value is
        // encrypted with it.
        if (key == null) {
            // A 16-byte key means AES-128.
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            key = Base64.encodeToString(raw, Base64.NO_WRAP);
            keyPrefs.edit().putString("KEY", key).commit();
        }
        secretKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }

    public void put(String name, String value) {
        // commit writes to disk before returning, so a value can be read back at once.
        prefs.edit().putString(name, encrypt(value)).commit();
    }

    public void put(String name, boolean value) {
        // A boolean is stored as the text "true" or "false".
        put(name, String.valueOf(value));
    }

    public void put(String name, int value) {
        put(name, String.valueOf(value));
    }

    /**
     * null when the name was never put.
     */
    public String getString(String name) {
        String stored = prefs.getString(name, null);
        return stored == null ? null : decrypt(stored);
    }

    /**
     * -1 when the name was never put.
     */
    public int getInt(String name) {
        String value = getString(name);
        // The stored text is parsed back with Integer.parseInt. Text that is not a number throws
        // NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    /**
     * The random IV goes in front of the cipher text, and both are stored as Base64.
     */
    private String encrypt(String value) {
        if (value.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[16];
            // A new random IV is drawn for every put, so storing the same value twice gives
            // different stored text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(value.getBytes(UTF8));
            // The layout is IV(16) followed by the cipher text. For a 4-byte value, PKCS5 padding
            // gives 16 bytes of cipher text, so 32 bytes are stored, which is 44 Base64
            // characters.
            byte[] stored = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(body, 0, stored, iv.length, body.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        if (stored.isEmpty()) {
            return "";
        }
        try {
            byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes of the decoded text are the IV written by encrypt.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(raw, 0, 16));
            // The cipher text starts at byte 16 and runs to the end. A value written under another
            // key usually fails its padding check and comes out as IllegalStateException.
            return new String(cipher.doFinal(raw, 16, raw.length - 16), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
