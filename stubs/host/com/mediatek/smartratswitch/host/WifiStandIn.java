package com.mediatek.smartratswitch.host;

import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;

/**
 * Stand-in for the system's "wifi" service: reports the Wi-Fi hotspot state that a run sets.
 */
public class WifiStandIn extends IWifiManager.Default {
    public int apState = WifiManager.WIFI_AP_STATE_DISABLED;

    @Override
    public int getWifiApEnabledState() {
        return apState;
    }
}
