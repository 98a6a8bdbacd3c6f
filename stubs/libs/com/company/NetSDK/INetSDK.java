// Stand-in for the vendor's NetSDK (cloud upgrade check and download), in pure Java: it answers
// from a local upgrade catalogue instead of the vendor's server.
package com.company.NetSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The catalogue is the folder named by the system property netsdk.upgrade.dir. Each package in it
 * is a file named serial_version.bin, e.g. DL01_V1.2_20181016.bin for serial DL01 and version
 * V1.2_20181016. A check offers the highest version of the device's serial when it is higher than
 * the installed one; versions compare with their digit runs as numbers.
 * Error codes from GetLastError: 1 no catalogue (property unset or not a folder), 2 package file
 * not found, 3 copy failed.
 */
public class INetSDK {

    private static final String UPGRADE_DIR_PROPERTY = "netsdk.upgrade.dir";

    private static final int ERROR_NO_CATALOGUE = 1;
    private static final int ERROR_NO_PACKAGE = 2;
    private static final int ERROR_COPY = 3;

    private static volatile int lastError;
    private static long nextHandle = 1;
    private static final Map<Long, Thread> downloads = new HashMap<>();

    /** Nothing to load: there is no native part. */
    public static void LoadLibrarys() {
    }

    /** Nothing to set up; the argument is ignored. */
    public static void Init(Object callback) {
    }

    public static int GetLastError() {
        return lastError;
    }

    /**
     * Answers at once from the catalogue, so waitMs is not used. Returns false only when there is no
     * catalogue; finding no newer package is a successful check with bHasNewVersion false.
     */
    public static boolean CloudUpgraderCheck(NET_IN_CLOUD_UPGRADER_CHECK in, NET_OUT_CLOUD_UPGRADER_CHECK out, int waitMs) {
        String dir = System.getProperty(UPGRADE_DIR_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            lastError = ERROR_NO_CATALOGUE;
            return false;
        }
        String prefix = text(in.szSerial) + "_";
        String best = text(in.szSWVersion);
        File bestFile = null;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.startsWith(prefix) || !name.endsWith(".bin")) {
                continue;
            }
            String version = name.substring(prefix.length(), name.length() - 4);
            if (compareVersions(version, best) > 0) {
                best = version;
                bestFile = file;
            }
        }
        out.bHasNewVersion = bestFile != null;
        if (bestFile != null) {
            put(out.szPackageUrl, bestFile.getAbsolutePath());
            put(out.szVersion, best);
            put(out.szPackageId, bestFile.getName().substring(0, bestFile.getName().length() - 4));
        }
        return true;
    }

    /**
     * Copies the package at szPackageUrl to szSaveFile on a thread of its own. Returns the handle
     * the callback receives, or 0 when the package file does not exist.
     */
    public static long CloudUpgraderDownLoad(NET_IN_CLOUD_UPGRADER_DOWN in, NET_OUT_CLOUD_UPGRADER_DOWN out) {
        final File source = new File(text(in.szPackageUrl));
        if (!source.isFile()) {
            lastError = ERROR_NO_PACKAGE;
            return 0;
        }
        final File target = new File(text(in.szSaveFile));
        final CB_fCloudDownload_Process_callback callback = in.pfProcessCallback;
        final long handle;
        Thread thread;
        synchronized (downloads) {
            handle = nextHandle++;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(handle, source, target, callback);
                }
            }, "CloudUpgraderDownLoad-" + handle);
            downloads.put(handle, thread);
        }
        thread.start();
        return handle;
    }

    /** Stops the download if it is still copying; stopping a finished one does nothing. */
    public static void CloudUpgraderStop(long handle) {
        Thread thread;
        synchronized (downloads) {
            thread = downloads.remove(handle);
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static void copy(long handle, File source, File target, CB_fCloudDownload_Process_callback callback) {
        long total = source.length();
        long done = 0;
        long start = System.currentTimeMillis();
        int percent = -1;
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                output.write(buffer, 0, read);
                done += read;
                int now = (int) (done * 100 / total);
                if (now != percent && now < 100) {
                    percent = now;
                    callback.invoke(handle, 0, speed(done, start), percent);
                }
            }
        } catch (IOException e) {
            lastError = ERROR_COPY;
            callback.invoke(handle, 2, speed(done, start), ERROR_COPY);
            return;
        } finally {
            synchronized (downloads) {
                downloads.remove(handle);
            }
        }
        callback.invoke(handle, 1, speed(done, start), 100);
    }

    private static double speed(long bytes, long start) {
        long ms = Math.max(1, System.currentTimeMillis() - start);
        return bytes * 1000.0 / ms;
    }

    /** Natural order: digit runs compare as numbers, everything else char by char. */
    private static int compareVersions(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int ei = i;
                int ej = j;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) ei++;
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) ej++;
                String na = a.substring(i, ei).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(j, ej).replaceFirst("^0+(?=.)", "");
                int c = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
                if (c != 0) {
                    return c;
                }
                i = ei;
                j = ej;
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        return (a.length() - i) - (b.length() - j);
    }

    /** The string in a zero-padded field, read the way the callers read the output fields. */
    private static String text(byte[] field) {
        return new String(field).trim();
    }

    private static void put(byte[] field, String value) {
        byte[] bytes = value.getBytes();
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
    }
}
