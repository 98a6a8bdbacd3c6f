/*
 * Empties a whole preferences file: the editor's clear drops every key and commit writes
 * synchronously, so the file is empty once the method returns.
 */
package com.velvara.bluetoothunlock.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helpers for whole preference files, such as the "<MAC>origin_key_new" file that holds a lock's
 * origin key.
 */
public class PrefsUtils {

    /**
     * Removes every entry of the named preferences file.
     */
    public static void clearPreferences(Context context, String name) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
