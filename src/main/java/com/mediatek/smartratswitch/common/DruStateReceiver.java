/*
 * Turns broadcasts registered by InformationUtil into state on that shared instance. It sets the
 * USB tethering, screen-off and per-slot SIM state fields, which InformationUtil's getters and
 * other classes read directly. When a SIM change makes all slots absent, or ends that state, it
 * fetches the SmartRatController singleton and asks it to update its running thread. It then
 * records the new state in mIsSimAbsent.
 */
package com.mediatek.smartratswitch.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.PhoneConstants;
import com.mediatek.smartratswitch.SmartRAT.SmartRatController;

class DruStateReceiver extends BroadcastReceiver {

    final InformationUtil infoUtil;

    DruStateReceiver(InformationUtil in) {
        this.infoUtil = in;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            // receive a null action
            return;
        }
        if (action.equals(UsbManager.ACTION_USB_STATE)) {
            boolean usbConnected = intent.getBooleanExtra(UsbManager.USB_CONNECTED, false);
            // Missing extras read as false, so tethering is recorded only when the connected,
            // configured and RNDIS flags are all present and true.
            boolean usbConfigured = intent.getBooleanExtra(UsbManager.USB_CONFIGURED, false);
            boolean rndisEnabled = intent.getBooleanExtra(UsbManager.USB_FUNCTION_RNDIS, false);
            infoUtil.log("DrsStateReceiver onReceive() usbConnected = " + usbConnected + ", usbConfigured = " + usbConfigured + ", rndisEnabled = " + rndisEnabled);
            if (usbConnected && usbConfigured && rndisEnabled) {
                /* USB tethering */
                infoUtil.mIsUsbTethering = true;
            } else {
                infoUtil.mIsUsbTethering = false;
            }
        } else if(action.equals(Intent.ACTION_SCREEN_ON)) { // Screen on
            infoUtil.mIsScreenOff = false;
        } else if(action.equals(Intent.ACTION_SCREEN_OFF)) { // Screen off
            infoUtil.mIsScreenOff = true;
        }else if(action.equals(TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED)) {
            int simStatus = intent.getIntExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_UNKNOWN);
            int phoneId = intent.getIntExtra(PhoneConstants.PHONE_KEY, -1);
            // The -1 default for a missing slot extra is rejected here, and the upper bound keeps
            // the index within the phones reported by TelephonyManager.
            if (phoneId < 0 || phoneId >= TelephonyManager.getDefault().getPhoneCount()) {
                infoUtil.log("DrsStateReceiver onReceive() : Invalid phone id:" + phoneId + ", do nothing!");
                return;
            }
            infoUtil.log("DrsStateReceiver onReceive() : INTENT:SIM_STATE_CHANGED: " + intent.getAction() + ", sim status: " + simStatus + ", phoneId: " + phoneId);
            infoUtil.mSimStatus[phoneId] = simStatus;

            // refresh the controller when all-slot SIM absence flips
            if (infoUtil.isSimAbsentForAllSlot() && !infoUtil.mIsSimAbsent) {
                infoUtil.mRatController = SmartRatController.getInstance(infoUtil.mContext);
                infoUtil.mRatController.updateRunningThread();
                infoUtil.mIsSimAbsent = true;
            } else if (!infoUtil.isSimAbsentForAllSlot() && infoUtil.mIsSimAbsent) {
                infoUtil.mRatController = SmartRatController.getInstance(infoUtil.mContext);
                infoUtil.mRatController.updateRunningThread();
                infoUtil.mIsSimAbsent = false;
            }

        }
    }
}
