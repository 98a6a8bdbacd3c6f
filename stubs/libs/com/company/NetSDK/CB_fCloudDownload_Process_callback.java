// Stand-in for the vendor NetSDK's cloud download progress callback (pure Java, see INetSDK).
package com.company.NetSDK;

/**
 * Called on the download thread. state 0: copying, err is the percent copied so far; state 1:
 * done, err is 100; state 2: failed, err is the error code (as GetLastError gives it). speed is
 * in bytes per second.
 */
public interface CB_fCloudDownload_Process_callback {
    void invoke(long handle, int state, double speed, int err);
}
