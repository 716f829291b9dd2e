/*
 * Singleton that gathers device state for the smart RAT switch logic. Its constructor registers
 * DruNetworkCallback and DruStateReceiver, which write its package-private fields. Its public
 * getters combine those fields with system services, Settings.Global values and system properties.
 * Every property read goes through getSystemPropertiesInt, which returns the caller's default
 * unless the board's first API level is at least 33.
 */
package com.mediatek.smartratswitch.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.Rlog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mediatek.internal.telephony.ratconfiguration.RatConfiguration;
import com.mediatek.smartratswitch.SmartRAT.SmartRatController;

public class InformationUtil {

    /**
     * Read once at class load; an unset property counts as 33, which keeps property reads enabled.
     */
    private static final int FIRST_API_LEVEL = SystemProperties.getInt("ro.board.first_api_level", 33);
    private static String mTag = "InformationUtil";
    /**
     * Created on the first getInstance call; the class lock keeps concurrent first calls from
     * building two instances.
     */
    private static InformationUtil sInstance = null;
    private final DruStateReceiver mStateReceiver;
    Context mContext;
    SmartRatController mRatController;
    /**
     * Whether every slot had no SIM at the last transition DruStateReceiver saw; it starts true
     * before any broadcast arrives.
     */
    boolean mIsSimAbsent = true;

    // Bandwidth
    int mLteUplinkbandwidth;
    int mLteDownlinkbandwidth;
    /**
     * Read only as the fallback in getIdlethroughput; the LTE fields above feed getLTEthroughput.
     */
    private int mIdlebandwidth;

    // USB tethering
    boolean mIsUsbTethering = false;

    // Interface of ConnectivityManager
    private ConnectivityManager mConnMgr;
    // Interface of TelephonyManager
    private TelephonyManager mTelephonyMgr;

    private WifiManager mWifiMgr;

    // DSDS
    int [] mSimStatus;
    // Screen off
    boolean mIsScreenOff = false;

    private AudioManager mAudioManager;

    private PowerManager mPowerMgr;
    private KeyguardManager mKeyguardMgr;


    /**
     * Private, so only getInstance constructs it, and the receiver and callback below are
     * registered once, against the first caller's context.
     */
    private InformationUtil(Context context) {
        // Bandwidth
        mLteUplinkbandwidth = 1024 * 5;
        mLteDownlinkbandwidth = 1024 * 20;
        mIdlebandwidth = 1024 * 1;
        mContext = context;

        // Interface of ConnectivityManager
        mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Interface of TelephonyManager
        mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Interface of wifimanager
        mWifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Interface of broadcast receiver
        mStateReceiver = new DruStateReceiver(this);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mPowerMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mKeyguardMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Callback network connect information change
        NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
        // Uses a request built with the builder's default settings, so DruNetworkCallback hears
        // about every network matching it, not only the active one.
        mConnMgr.registerNetworkCallback(networkRequest.build(), new DruNetworkCallback(this));

        // DSDS sim state
        mSimStatus = new int[4];
        // Four slots, all starting absent; DruStateReceiver only writes indexes below the phone
        // count.
        for (int index = 0; index < 4; index++) {
            mSimStatus[index] = TelephonyManager.SIM_STATE_ABSENT;
        }

        // Adding actions for Smart rat switch
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_STATE);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("android.telephony.action.SIM_CARD_STATE_CHANGED");
        mContext.registerReceiver(mStateReceiver, intentFilter);

    }

    /**
     * Any context passed by later callers is ignored once the instance exists; both paths log at
     * error level.
     */
    public static InformationUtil getInstance(Context context) {
        synchronized (InformationUtil.class) {
            if (null == sInstance) {
                sInstance = new InformationUtil(context);
                Rlog.e(mTag, "getInstance(context) new sInstance = " + sInstance);
            } else {
                Rlog.e(mTag, "getInstance(context) called multiple times sInstance = " + sInstance);
            }
        }
        return sInstance;
    }

    /**
     * 0 selects downlink, 1 uplink, and anything else gives 0. With the constructor values,
     * downlink is 20480 * 1024 / 8 = 2621440 and uplink is 5120 * 1024 / 8 = 655360.
     */
    public int getLTEthroughput(int linkMode) {
        if (0 == linkMode) {
            return mLteDownlinkbandwidth * 1024 / 8;
        } else if (1 == linkMode) {
            return mLteUplinkbandwidth * 1024 / 8;
        }
        return 0;
    }

    public int getIdlethroughput() {
        // A positive persist.vendor.sss.idleThreshold overrides the built-in value; a zero,
        // negative, unset or gated read falls back to 1024 * 1024 / 8 = 131072.
        int currentBandwidth = getSystemPropertiesInt("persist.vendor.sss.idleThreshold",-1);
        if (currentBandwidth > 0) {
            return currentBandwidth;
        } else {
            return mIdlebandwidth * 1024 / 8;
        }

    }
    public boolean isStopRun() {
        // Defaults to 1, so the logic runs unless the property is set negative; 0 still counts as
        // running.
        int runFlag = getSystemPropertiesInt("persist.vendor.sss.run", 1);
        boolean status = false;
        if (runFlag < 0) {
            status = true;
            log("run() not run~");
        }
        return status;
    }

    public boolean isWifiApEnable() {
        return mWifiMgr.isWifiApEnabled();
    }

    public boolean isDuringCall() {
        boolean duringCall = false;

        int callstatus = mTelephonyMgr.getCallState();
        // Ringing and off-hook both count as during a call.
        if (callstatus != TelephonyManager.CALL_STATE_IDLE) {
            duringCall = true;
        }

        return duringCall;
    }

    public boolean isDuringUsbTethering() {
        return mIsUsbTethering;
    }

    public int getNetworkConnection() {
        // 0 means no connected active network, 1 means Wi-Fi and 2 means mobile; a connected
        // network of any other type also gives 0.
        int ret = 0;

        NetworkInfo activeInfo = mConnMgr.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnected()) {
            log("getNetworkConnection() activeInfo == null or not activeInfo.isConnected()");
            return ret;
        }
        if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            ret = 1;
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            ret = 2;
        }
        return ret;
    }

    public boolean isSimAbsentForAllSlot() {
        log("isSimAbsentForAllSlot()");
        boolean allSimAbsent = true;
        int slotNum = mTelephonyMgr.getSimCount();
        // Only the first subscription id of each slot is checked; a slot with no ids is skipped
        // and so counts as absent, and zero slots yields true.
        for (int slotId = 0; slotId < slotNum; slotId++) {
            // get current slot's subId
            int[] subIds = SubscriptionManager.getSubId(slotId);
            if (subIds != null) {
                TelephonyManager phoneMgr = new TelephonyManager(
                        mContext, subIds[0]);
                int simState = phoneMgr.getSimCardState();
                log("isSimAbsentForBothSlot() slotId : " + slotId + ", state : " + simState);

                allSimAbsent = allSimAbsent && (simState ==
                        TelephonyManager.SIM_STATE_ABSENT);
            }
        }
        return allSimAbsent;
    }

    public int getDefaultDataSubId() {
        int subId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (-1 == subId) {
            return -1;
        }
        return subId;
    }

    public int getDefaultSubId() {
        int subId = SubscriptionManager.getDefaultSubscriptionId();
        if (-1 == subId) {
            return -1;
        }
        return subId;
    }

    public boolean isDuringFlightMode() {
        int fmSetting = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        log("isDuringFlightMode() The FM setting is : " + fmSetting);
        return (fmSetting == 1);
    }

    public boolean isSmartRatSwitchDebugEnable() {
        int debugSetting = Settings.Global.getInt(mContext.getContentResolver(), "smart_rat_switch_debug", 0);
        log("isSmartRatSwitchDebugEnable() The SmartRatSwitch debug setting is : " + debugSetting);
        return (debugSetting == 1);
    }

    public boolean isSmartRatSwitchEnable() {
        int debugSetting = Settings.Global.getInt(mContext.getContentResolver(), "smart_rat_switch_enabled", 0);
        boolean isDevice5gSupport = RatConfiguration.isNrSupported();
        log("isSmartRatSwitchEnable() The SmartRatSwitch setting is : " + debugSetting
                + ", isDevice5gSupport : " + isDevice5gSupport);
        // Needs both the setting at 1 and NR support from RatConfiguration.
        return (debugSetting == 1) && (isDevice5gSupport);
    }

    public boolean isDeviceSupport5G() {
        boolean isDevice5gSupport = RatConfiguration.isNrSupported();
        log("isDeviceSupport5G() isDevice5gSupport : " + isDevice5gSupport);
        return isDevice5gSupport;
    }

    public void showToast(String msg) {
        // Each call reads and logs both settings; the toast shows only when the feature and its
        // debug setting are both on.
        if ((isSmartRatSwitchEnable()) && (isSmartRatSwitchDebugEnable())) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }


    final void log(String string) {
        Rlog.d(mTag, string);
    }

    public int getSystemPropertiesInt(String key, int def) {
        // Below first API level 33 every property lookup is skipped. isStopRun then sees 1 and
        // keeps running, getIdlethroughput uses its built-in value, and AppCategoryFetcher sees -1
        // and does not scan.
        if (FIRST_API_LEVEL >= 33) {
            return SystemProperties.getInt(key, def);
        } else  {
            return def;
        }
    }

    public boolean isSmartScenPowerSavingEnable() {
        // Always false; no state is consulted.
        return false;
    }

}
