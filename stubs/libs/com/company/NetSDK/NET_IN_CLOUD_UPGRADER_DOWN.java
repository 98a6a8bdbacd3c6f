// Stand-in for the vendor NetSDK's package download input (pure Java, see INetSDK).
package com.company.NetSDK;

/**
 * szPackageUrl (as the check gave it) and szSaveFile hold zero-padded paths.
 */
public class NET_IN_CLOUD_UPGRADER_DOWN {
    public byte[] szPackageUrl = new byte[1024];
    public byte[] szSaveFile = new byte[1024];
    public CB_fCloudDownload_Process_callback pfProcessCallback;
}
