/*
 * Starts SmartRatSwitchService once boot completes, unless the system property
 * persist.vendor.sss.service.disable is "1". For the system user only, it first adds the phone
 * package to the device-idle power-save whitelist and then starts the service. Other users and
 * other actions do nothing.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IDeviceIdleController;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.Rlog;

import com.mediatek.smartratswitch.service.SmartRatSwitchService;

public class SmartRatSwitchReceiver extends BroadcastReceiver {

    static {
        // Loads the native library when the class is first initialised, before any broadcast is
        // handled.
        System.loadLibrary("smartpower_jni");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            // receive a null action
            return;
        }
        Rlog.d("SmartRatSwitchReceiver", "onReceive action = " + action);

        String smartPowerSupport = SystemProperties.get("persist.vendor.sss.service.disable");
        Rlog.d("SmartRatSwitchReceiver","onReceive smartPowerSupport = " + smartPowerSupport);
        if (smartPowerSupport.equals("1")) {
            // force skip SmartRatSwitchService
            Rlog.d("SmartRatSwitchReceiver","force skip SmartRatSwitchService");
            return;
        }

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

            // Restricted to user 0, so receiver instances running for secondary users skip both
            // the whitelist change and the service start.
            if (UserHandle.myUserId() == 0) {
                addPermission();
                Intent intentBootCompleted = new Intent(context, SmartRatSwitchService.class);
                context.startService(intentBootCompleted);
            }
        }
    }

    private void addPermission() {
        try {
            // A RemoteException is only logged, and onReceive still goes on to start the service.
            IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"))
                    .addPowerSaveWhitelistApp("com.android.phone");
        } catch (RemoteException e) {
            Rlog.e("SmartRatSwitchReceiver", "Unable to reach IDeviceIdleController", e);
        }
    }
}
