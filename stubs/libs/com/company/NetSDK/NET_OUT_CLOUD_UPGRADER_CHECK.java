// Stand-in for the vendor NetSDK's upgrade check output (pure Java, see INetSDK).
package com.company.NetSDK;

/**
 * The byte[] fields hold zero-padded strings (callers read them with new String(..).trim()).
 * szPackageUrl is the package's file path in the catalogue.
 */
public class NET_OUT_CLOUD_UPGRADER_CHECK {
    public boolean bHasNewVersion;
    public byte[] szPackageUrl = new byte[1024];
    public byte[] szVersion = new byte[64];
    public byte[] szAttention = new byte[256];
    public byte[] szPackageId = new byte[128];
}
