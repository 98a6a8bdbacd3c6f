/*
 * Keeps four random text keys in one preferences file and encrypts or decrypts strings with any of
 * them. readKey returns a stored key or creates and stores a new one, so each getter also makes
 * its key on first use. init stores the application context in a static field for getEncryptCode,
 * so it must run before that method is called. encrypt and decrypt are independent of the stored
 * keys and take any 16-character key.
 */
package com.velvara.bluetoothunlock.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own keys and string encryption. Each key is 16 characters, so its bytes make a 16-byte
 * AES key. The keys are made at random on first use and kept in the "aes_keys" preferences file.
 * encrypt uses AES-ECB, so the same key and text always give the same ciphertext; DeviceDatabase
 * relies on that to find rows by their encrypted MAC address.
 */
public class Aes256Utiles {
    private static final String PREFS_NAME = "aes_keys";
    private static final String KEY_LOCAL = "local_key";
    private static final String KEY_DATABASE = "database_key";
    private static final String KEY_PASSWORD = "password_key";
    private static final String KEY_ENCRYPT_CODE = "encrypt_code";
    /**
     * Sixty-two ASCII letters and digits; a key built from them is 16 characters and also 16 UTF-8
     * bytes.
     */
    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static Aes256Utiles instance;
    /**
     * Static, and set only by init; getEncryptCode reads it, so before init it is null and that
     * call fails.
     */
    private static Context appContext;

    private Aes256Utiles() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized Aes256Utiles getInstance() {
        if (instance == null) {
            instance = new Aes256Utiles();
        }
        return instance;
    }

    /**
     * Keeps the application context for getEncryptCode and makes any key that is still missing.
     */
    public void init(Context context) {
        // The application context lives as long as the process, so keeping it does not hold on to
        // an activity.
        appContext = context.getApplicationContext();
        // Each getter creates its key if absent, so after init all four keys exist in the file.
        getLocalKey(appContext);
        getKey(appContext);
        getPassword(appContext);
        getEncryptCode();
    }

    /**
     * Key for the origin keys kept in the "<MAC>origin_key_new" files.
     */
    public static String getLocalKey(Context context) {
        return readKey(context, KEY_LOCAL);
    }

    /**
     * Key for the columns of device.db.
     */
    public static String getKey(Context context) {
        return readKey(context, KEY_DATABASE);
    }

    /**
     * Key for the app uid kept in the "settings" preferences.
     */
    public static String getPassword(Context context) {
        return readKey(context, KEY_PASSWORD);
    }

    /**
     * Key for the older "<MAC>origin_key" files and the gesture password. Needs init to have run.
     */
    public static String getEncryptCode() {
        return readKey(appContext, KEY_ENCRYPT_CODE);
    }

    public static String encrypt(String key, String plain) throws Exception {
        // PKCS5 padding rounds up to 16-byte blocks: the 17-character MAC "AA:BB:CC:DD:EE:FF"
        // becomes 32 bytes and so 44 Base64 characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // NO_WRAP gives one line with no trailing newline, so equal inputs give byte-equal strings
        // that can be compared as stored values.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        // The text must be decoded with the same Base64 flags used by encrypt; a wrong key or
        // changed text usually fails the padding check and throws to the caller.
        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }

    /**
     * Synchronized so two threads asking for the same missing key cannot each make a different
     * key, with one overwriting the other.
     */
    private static synchronized String readKey(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = preferences.getString(name, null);
        if (key == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                builder.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
            }
            key = builder.toString();
            // commit writes synchronously, so the key is saved before it is returned and later
            // reads get the same value.
            preferences.edit().putString(name, key).commit();
        }
        return key;
    }
}
