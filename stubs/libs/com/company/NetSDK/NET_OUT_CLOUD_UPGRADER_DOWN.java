// Stand-in for the vendor NetSDK's package download output (pure Java, see INetSDK).
package com.company.NetSDK;

/**
 * Nothing comes back in it; the download reports through the input's callback.
 */
public class NET_OUT_CLOUD_UPGRADER_DOWN {
}
