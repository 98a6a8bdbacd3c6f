/*
 * Stores DeviceBean records in SQLite and merges in devices that are still waiting to be stored.
 * setContext has to run before the first getInstance, because the helper is built once from
 * appContext and every encrypt or decrypt call fetches its key from appContext too. Writes encrypt
 * text columns on the way in and readDevice decrypts them on the way out, so lookups by MAC
 * address compare encrypted text. addDevice ties these parts together: it rejects a known address,
 * reads the stored rows with pending devices left out, picks a lock index and key sort, inserts
 * the row and then drops the device from the pending list.
 */
package com.velvara.bluetoothunlock.Manager.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvara.bluetoothunlock.Utils.Aes256Utiles;
import com.velvara.bluetoothunlock.Utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton helper over device.db, version 1, with one table named device. mac_address, lock_name,
 * card_id and non-empty eKey values are stored encrypted under the key from
 * Aes256Utiles.getKey(appContext). The methods that use the database are synchronized: each one
 * closes the shared database, and Ble4thApplication.loadDevices stores devices on a thread of its
 * own while the main thread reads.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    /**
     * getInstance creates this at most once, and later setContext calls do not rebuild it.
     */
    private static DeviceDatabase instance;
    private static Context appContext;
    /**
     * Only insertDevice sets this; the other methods use a local handle.
     */
    private SQLiteDatabase database;
    /**
     * Devices handed over by addDevices that addDevice has not stored yet.
     */
    private final ArrayList<DeviceBean> pendingDevices = new ArrayList<>();
    /**
     * Set while addDevice reads the devices: the pending ones take no lock index or key sort.
     */
    private boolean readingForAdd;

    private DeviceDatabase(Context context, String filename, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, filename, factory, version);
    }

    /**
     * Builds a bean from the cursor's current row, decrypting mac_address, lock_name and card_id
     * with the app key and treating 1 as true for the flags. Any exception while reading or
     * decrypting gives null, which getAllDevices skips and findByMacAddress returns as is.
     */
    private DeviceBean readDevice(Cursor cursor) {
        try {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String macAddress = Aes256Utiles.decrypt(Aes256Utiles.getKey(appContext), cursor.getString(cursor.getColumnIndex("mac_address")));
            String lockName = Aes256Utiles.decrypt(Aes256Utiles.getKey(appContext), cursor.getString(cursor.getColumnIndex("lock_name")));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int patternType = cursor.getInt(cursor.getColumnIndex("pattern_type"));
            int deviceType = cursor.getInt(cursor.getColumnIndex("device_type"));
            int lockIndex = cursor.getInt(cursor.getColumnIndex("lock_index"));
            int encryption = cursor.getInt(cursor.getColumnIndex("encryption"));
            int shakeToOpen = cursor.getInt(cursor.getColumnIndex("shake_to_open"));
            String cardId = Aes256Utiles.decrypt(Aes256Utiles.getKey(appContext), cursor.getString(cursor.getColumnIndex("card_id")));
            boolean defaultKey = cursor.getInt(cursor.getColumnIndex("default_key")) == 1;
            int keySort = cursor.getInt(cursor.getColumnIndex("key_sort"));
            ArrayList keys = new ArrayList();
            // A null or empty eKey, as insertDevice writes for a device without keys, gives an
            // empty list and is not decrypted.
            if (cursor.getString(cursor.getColumnIndex("eKey")) != null && !cursor.getString(cursor.getColumnIndex("eKey")).equals("")) {
                String eKey = Aes256Utiles.decrypt(Aes256Utiles.getKey(appContext), cursor.getString(cursor.getColumnIndex("eKey")));
                // Keys are split on single spaces and empty pieces are dropped, so k1, two spaces,
                // then k2 gives [k1, k2].
                String[] split = eKey.split(" ");

                for (int i = 0; i < split.length; ++i) {
                    if (!split[i].equals("")) {
                        keys.add(split[i]);
                    }
                }
            }

            DeviceBean deviceBean = new DeviceBean();
            deviceBean.setMacAddress(macAddress);
            deviceBean.setType(type);
            deviceBean.setPatternType(patternType);
            deviceBean.setDeviceType(deviceType);
            deviceBean.setLockIndex(lockIndex);
            deviceBean.setLockName(lockName);
            deviceBean.setEncryption(encryption == 1);
            deviceBean.setShakeToOpen(shakeToOpen == 1);
            deviceBean.setCardId(cardId);
            deviceBean.setDefaultKey(defaultKey);
            deviceBean.setKeys(keys);
            deviceBean.setId(id);
            deviceBean.setKeySort(keySort);
            return deviceBean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Creation is double-checked under the class lock, and the first call fixes the helper's
     * context to whatever appContext holds at that moment.
     */
    public static DeviceDatabase getInstance() {
        if (instance == null) {
            synchronized (DeviceDatabase.class) {
                if (instance == null) {
                    instance = new DeviceDatabase(appContext, "device.db", null, 1);
                }
            }
        }

        return instance;
    }

    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * Inserts one row using the given lock index and key sort instead of the bean's own values,
     * and always with default_key 0. Without isSimple the stored name gets the index appended, so
     * Door at index 3 becomes Door 3. Keys are joined with single spaces and encrypted; with no
     * keys the column holds an unencrypted empty string. Returns true when insert gave a row id,
     * and false on -1 or any exception. It is private and unsynchronized, and is reached only from
     * the synchronized addDevice.
     */
    private boolean insertDevice(DeviceBean deviceBean, int index, int sort, boolean isSimple) {
        try {
            this.database = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("mac_address", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), deviceBean.getMacAddress()));
            v.put("lock_index", index);
            v.put("type", deviceBean.getType());
            v.put("pattern_type", deviceBean.getPatternType());
            v.put("device_type", deviceBean.getDeviceType());
            v.put("encryption", deviceBean.isEncryption() ? 1 : 0);
            v.put("shake_to_open", deviceBean.isShakeToOpen() ? 1 : 0);
            String name;

            if (isSimple) {
                name = deviceBean.getLockName();
            } else {
                name = deviceBean.getLockName() + " " + index;
            }

            v.put("lock_name", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), name));
            v.put("card_id", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), deviceBean.getCardId()));
            v.put("default_key", 0);
            v.put("key_sort", sort);
            StringBuilder builder = new StringBuilder();
            String keyValue = "";
            ArrayList<String> keys = deviceBean.getKeys();
            if (keys != null && keys.size() > 0) {
                for (int i = 0; i < keys.size(); ++i) {
                    builder.append(keys.get(i));
                    if (i != keys.size() - 1) {
                        builder.append(" ");
                    }
                }

                keyValue = builder.toString();
                keyValue = Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), keyValue);
            }

            v.put("eKey", keyValue);
            // insert reports failure by returning -1 rather than throwing, and that is what the
            // result checks.
            long rowId = this.database.insert("device", null, v);
            this.database.close();
            return rowId != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * The address is encrypted before comparing, so a match depends on encryption giving the same
     * text for the same address and key each time. If several rows match, the last row read is
     * returned. No match or an exception gives null, and so does a row readDevice cannot read when
     * it is the last.
     */
    public synchronized DeviceBean findByMacAddress(String address) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("device", null, "mac_address =? ", new String[]{Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), address)}, null, null, null);
            DeviceBean deviceBean = new DeviceBean();
            if (c.moveToFirst()) {
                do {
                    deviceBean = this.readDevice(c);
                } while (c.moveToNext());
            } else {
                deviceBean = null;
            }
            c.close();

            return deviceBean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sorts the caller's list in place by ascending keySort. Collections.sort is stable, so equal
     * keySort values keep their incoming order.
     */
    public void sortByKeySort(List<DeviceBean> deviceBeans) {
        Collections.sort(deviceBeans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean first, DeviceBean second) {
                if (first.getKeySort() < second.getKeySort()) {
                    return -1;
                } else {
                    return first.getKeySort() == second.getKeySort() ? 0 : 1;
                }
            }
        });
    }

    /**
     * Deletes by the bean's _id alone. Returns true only when a row was removed, and false when
     * none matched or an exception occurred.
     */
    public synchronized boolean deleteDevice(DeviceBean deviceBean) {
        boolean deleted;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int rows = db.delete("device", "_id = ? ", new String[]{deviceBean.getId() + ""});
            db.close();
            deleted = rows != 0;
        } catch (Exception e) {
            return false;
        }

        return deleted;
    }

    /**
     * Returns false without changes when the MAC address is already stored. Otherwise the stored
     * rows are read without pending devices so those do not affect the numbers, then sorted by
     * lock index and scanned. The new row gets the first lock index not taken counting up from 1,
     * and a key sort one above the highest. Because the method is synchronized, the whole
     * read-then-insert runs as one step against the other synchronized methods.
     */
    public synchronized boolean addDevice(DeviceBean deviceBean, boolean isSimple) {
        if (this.findByMacAddress(deviceBean.getMacAddress()) != null) {
            return false;
        } else {
            // readingForAdd must be reset right after this read; if it stayed true, getAllDevices
            // would keep hiding pending devices from every later caller.
            readingForAdd = true;
            ArrayList beans = this.getAllDevices();
            readingForAdd = false;
            // The scan below only works when the indices are in ascending order.
            Collections.sort(beans, new Comparator<DeviceBean>() {
                @Override
                public int compare(DeviceBean first, DeviceBean second) {
                    if (first.getLockIndex() < second.getLockIndex()) {
                        return -1;
                    } else {
                        return first.getLockIndex() == second.getLockIndex() ? 0 : 1;
                    }
                }
            });
            // Trace: indices [1, 2, 4] move lockIndex from 1 to 2 to 3, and 4 does not match, so
            // the new row gets 3. Key sorts [0, 5, 2] give 6.
            int lockIndex = 1;
            int maxKeySort = -1;
            if (beans.size() == 0) {
                // An empty table starts the device at lock index 1 and key sort 0.
                return this.storePending(deviceBean, this.insertDevice(deviceBean, 1, 0, isSimple));
            } else {
                // Take the first free lock index and the key sort after the highest one
                Iterator iterator = beans.iterator();

                while (iterator.hasNext()) {
                    DeviceBean bean = (DeviceBean) iterator.next();
                    if (maxKeySort < bean.getKeySort()) {
                        maxKeySort = bean.getKeySort();
                    }

                    if (lockIndex == bean.getLockIndex()) {
                        ++lockIndex;
                    }
                }

                return this.storePending(deviceBean, this.insertDevice(deviceBean, lockIndex, maxKeySort + 1, isSimple));
            }
        }
    }

    /**
     * Takes devices that are still to be stored with addDevice. Until then getAllDevices lists
     * them after the stored rows.
     */
    public void addDevices(ArrayList<DeviceBean> deviceBeans) {
        // This uses the list's own lock rather than the helper's, so handing over devices does not
        // wait for a database call in progress.
        synchronized (pendingDevices) {
            pendingDevices.addAll(deviceBeans);
        }
    }

    /**
     * Removes the bean only when it was stored. DeviceBean has no equals of its own, so this
     * removes the very object passed to addDevices, not another bean with the same address.
     */
    private boolean storePending(DeviceBean deviceBean, boolean stored) {
        if (stored) {
            synchronized (pendingDevices) {
                pendingDevices.remove(deviceBean);
            }
        }
        return stored;
    }

    /**
     * Returns rows in _id order and leaves out rows that fail to read, then any device from
     * addDevices whose MAC address is not stored yet, in the order given, except inside
     * addDevice. The database is closed before returning.
     */
    public synchronized ArrayList<DeviceBean> getAllDevices() {
        // Failures are not caught here, so an exception from opening or querying reaches the
        // caller.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList deviceBeans = new ArrayList();
        Cursor c = db.query("device", null, null, null, null, null, "_id");
        if (c.moveToFirst()) {
            do {
                DeviceBean deviceBean = this.readDevice(c);
                if (deviceBean != null) {
                    deviceBeans.add(deviceBean);
                }
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        synchronized (pendingDevices) {
            // A pending device is listed only while no stored row has the same MAC address, so
            // once addDevice stores it, the database copy takes its place. Inside addDevice, no
            // pending devices are listed at all.
            for (DeviceBean pending : pendingDevices) {
                boolean stored = false;
                for (Object bean : deviceBeans) {
                    if (((DeviceBean) bean).getMacAddress().equals(pending.getMacAddress())) {
                        stored = true;
                    }
                }
                if (!stored && !readingForAdd) {
                    deviceBeans.add(pending);
                }
            }
        }
        return deviceBeans;
    }

    /**
     * Overwrites every column of the row with the bean's _id, including mac_address and
     * lock_index. Unlike insertDevice, it stores default_key from the bean and an encrypted empty
     * string when there are no keys. Returns true when a row was changed, and false when no row
     * has that _id or on any exception.
     */
    public synchronized boolean updateDevice(DeviceBean deviceBean) {
        try {
            ContentValues v = new ContentValues();
            v.put("mac_address", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), deviceBean.getMacAddress()));
            v.put("lock_name", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), deviceBean.getLockName()));
            v.put("type", deviceBean.getType());
            v.put("pattern_type", deviceBean.getPatternType());
            v.put("device_type", deviceBean.getDeviceType());
            v.put("lock_index", deviceBean.getLockIndex());
            v.put("encryption", deviceBean.isEncryption() ? 1 : 0);
            v.put("shake_to_open", deviceBean.isShakeToOpen() ? 1 : 0);
            v.put("card_id", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), deviceBean.getCardId()));
            v.put("default_key", deviceBean.isDefaultKey() ? 1 : 0);
            v.put("key_sort", deviceBean.getKeySort());
            StringBuilder b = new StringBuilder();
            ArrayList<String> keys = deviceBean.getKeys();
            if (keys != null && keys.size() > 0) {
                for (int i = 0; i < keys.size(); ++i) {
                    b.append(keys.get(i));
                    if (i != keys.size() - 1) {
                        b.append(" ");
                    }
                }

                v.put("eKey", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), b.toString()));
            } else {
                v.put("eKey", Aes256Utiles.encrypt(Aes256Utiles.getKey(appContext), ""));
            }

            SQLiteDatabase db = this.getWritableDatabase();
            int update = db.update("device", v, "_id = ?", new String[]{deviceBean.getId() + ""});
            return update != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when findByMacAddress finds a stored row; pending devices are not checked.
     */
    public boolean containsMacAddress(String address) {
        return this.findByMacAddress(address) != null;
    }

    /**
     * Picks the device with the lowest keySort among stored rows and pending devices. Because the
     * sort is stable, ties go to the one getAllDevices lists first. Returns null when there are no
     * devices.
     */
    public DeviceBean getFirstDevice() {
        ArrayList beans = this.getAllDevices();
        Collections.sort(beans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean first, DeviceBean second) {
                if (first.getKeySort() < second.getKeySort()) {
                    return -1;
                } else {
                    return first.getKeySort() == second.getKeySort() ? 0 : 1;
                }
            }
        });
        return beans.size() == 0 ? null : (DeviceBean) beans.get(0);
    }

    /**
     * Counts stored rows only, not pending devices, and a failed query returns 0.
     */
    public synchronized int getDeviceCount() {
        Logger.log("DeviceDB", "getDeviceCount");
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM device", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return count;
    }

    /**
     * Removes every stored row but leaves pending devices, which getAllDevices keeps listing, and
     * failures are printed and ignored. With AUTOINCREMENT, new rows still get _id values above
     * the highest ever used.
     */
    public synchronized void clearDevices() {
        Logger.log("DeviceDB", "clear device");

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String sql = "DELETE FROM device";
            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when device.db is first created, and every column except _id may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS device (_id INTEGER PRIMARY KEY AUTOINCREMENT,mac_address TEXT, lock_name TEXT, card_id TEXT, eKey TEXT, encryption INTEGER, shake_to_open INTEGER, type INTEGER, pattern_type INTEGER, device_type INTEGER, lock_index INTEGER, key_sort INTEGER, default_key INTEGER )");
    }

    /**
     * Does nothing. The helper is built with version 1, so this runs only if that number is
     * raised, and the table is then left as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
