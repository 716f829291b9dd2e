package com.mediatek.smartratswitch.host;

import android.os.IDeviceIdleController;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system's "deviceidle" service: keeps the packages put on the power save
 * whitelist.
 */
public class DeviceIdleStandIn extends IDeviceIdleController.Default {
    public final Set<String> whitelist = ConcurrentHashMap.newKeySet();

    @Override
    public void addPowerSaveWhitelistApp(String name) {
        whitelist.add(name);
    }
}
