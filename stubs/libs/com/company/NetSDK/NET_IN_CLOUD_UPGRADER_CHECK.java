// Stand-in for the vendor NetSDK's upgrade check input (pure Java, see INetSDK).
package com.company.NetSDK;

/**
 * The byte[] fields hold zero-padded strings. Only szSerial and szSWVersion are read by the local
 * catalogue; the rest are kept as the callers fill them.
 */
public class NET_IN_CLOUD_UPGRADER_CHECK {
    public int emVendor;
    public int emStandard;
    public BuildTime stuBuild = new BuildTime();
    public byte[] szUrl = new byte[512];
    public byte[] szSerial = new byte[64];
    public byte[] szSWVersion = new byte[64];
    public byte[] szSN = new byte[64];
    public byte[] szLanguage = new byte[32];
    public byte[] szTag1 = new byte[256];

    /** Build time of the installed software. */
    public static class BuildTime {
        public int dwYear;
        public int dwMonth;
        public int dwDay;
        public int dwHour;
        public int dwMinute;
        public int dwSecond;
    }
}
