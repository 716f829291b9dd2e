/*
 * Starts the smart RAT switch modules when the Android service is created and keeps its per-SIM
 * RIL objects in step with the slot count. onCreate() posts an init message to a handler on the
 * creating thread. That message builds the RIL array, initialises SmartRatSwitcher with it,
 * publishes the binder interface, fetches the module singletons and finally registers for
 * multi-SIM configuration changes. When that broadcast reports more slots than there are RILs, the
 * array is grown and handed to both the switcher and the interface manager, while onDestroy()
 * posts a message that unregisters the receiver.
 */
package com.mediatek.smartratswitch.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.Rlog;
import android.telephony.TelephonyManager;

import com.mediatek.smartratswitch.SmartRAT.SmartRatCodecInfoNotifier;
import com.mediatek.smartratswitch.SmartRAT.SmartRatController;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitchRIL;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitcher;

/**
 * Background service that sets up the smart RAT switch modules.
 */
public class SmartRatSwitchService extends Service {
    private static final String TAG = "SmartRatSwitchService";
    // ***** Event IDs
    private static final int EVENT_SERVICE_INIT = 1;
    private static final int EVENT_SERVICE_CLEANUP = 2;

    private static final String ACTION_MULTI_SIM_CONFIG_CHANGED =
            "android.telephony.action.MULTI_SIM_CONFIG_CHANGED";

    /**
     * Null until the first init message; afterwards it is only replaced by a longer array, indexed
     * by SIM slot.
     */
    SmartRatSwitchRIL mRILs[] = null;
    Context mContext;
    private SmartRatController mRatController;
    private SmartRatSwitcher mSmartRatSwitcher = null;
    SmartRatSwitcher mRatSwitcher;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case EVENT_SERVICE_INIT:
                    mRILs = initRILs();
                    // The switcher must be initialised here, before initModule() calls
                    // SmartRatSwitcher.getInstance().
                    SmartRatSwitcher.init(mContext, mRILs);
                    initSwitchInterface();
                    initModule();
                    //register multi-sim change intent,update RIL when sim changes
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_MULTI_SIM_CONFIG_CHANGED);
                    // Registered only after initModule() has set mRatSwitcher, because the
                    // receiver calls updateRILs() on it.
                    mContext.registerReceiver(mSmartRatServiceIntentReceiver, filter);
                    break;
                case EVENT_SERVICE_CLEANUP:
                    mContext.unregisterReceiver(mSmartRatServiceIntentReceiver);
                    break;
                default:
                    Rlog.e(TAG, "Unhandled message with number: " + msg.what);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the public API through the binder published by
        // SmartRatSwitchInterfaceManager.
        return null;
    }

    @Override
    public void onCreate() {
        mContext = getBaseContext();
        Rlog.d(TAG, "created");
        // Setup runs through the handler rather than inline, so it happens after onCreate()
        // returns.
        mHandler.obtainMessage(EVENT_SERVICE_INIT).sendToTarget();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Rlog.d(TAG, "onStartCommand");
        return START_STICKY;  // Service remains running until it explicitly stopped.
    }

    @Override
    public void onDestroy() {
        Rlog.d(TAG, "destroyed");
        mHandler.obtainMessage(EVENT_SERVICE_CLEANUP).sendToTarget();
    }

    final void initSwitchInterface() {
        // init public API for other application
        SmartRatSwitchInterfaceManager.init(mContext, mRILs);
    }

    /**
     * Returns a fresh array on first use or when the slot count has grown, and null when the
     * existing array already covers every slot.
     */
    final SmartRatSwitchRIL[] initRILs() {
        final int simCount = TelephonyManager.getDefault().getSimCount();
        Rlog.d(TAG, "inithRILs, sim count " + simCount);
        SmartRatSwitchRIL rils[] = null;
        if (mRILs == null) {
            // first init: create a RIL for every SIM slot
            rils = new SmartRatSwitchRIL[simCount];
            for (int i = 0; i < simCount; i++) {
                rils[i] = new SmartRatSwitchRIL(mContext, i);
            }
        } else {
            Rlog.d(TAG, "inithRILs, RIL.length " + mRILs.length + " sim count " + simCount);
            // Existing RILs are kept and only the new slots get one; e.g. 1 RIL and a count of 2
            // gives the old RIL at index 0 and a new RIL for slot 1.
            if (mRILs.length < simCount) {
                rils = new SmartRatSwitchRIL[simCount];
                for (int i = 0; i < simCount; i++) {
                    if (mRILs.length > i) {
                        rils[i] = mRILs[i];
                    } else {
                        rils[i] = new SmartRatSwitchRIL(mContext, i);
                    }
                }
            }
        }
        return rils;
    }

    final void initModule() {
        SmartRatCodecInfoNotifier.getInstance();
        Rlog.d(TAG, "mRatCodecNotifier null ");
        mRatSwitcher = SmartRatSwitcher.getInstance();
        if (mRatSwitcher == null) {
            Rlog.d(TAG, "mRatSwitcher null ");
        }
        mRatController = SmartRatController.getInstance(mContext);
    }
    BroadcastReceiver mSmartRatServiceIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_MULTI_SIM_CONFIG_CHANGED)) {
                final int simCount = TelephonyManager.getDefault().getSimCount();
                Rlog.d(TAG, "inithRILs in multi sim change, RIL.length " + mRILs.length
                            + " sim count " + simCount);
                // Only growth is acted on, which also means initRILs() returns a non-null array
                // here; initSwitchInterface() then passes the longer array, which the manager
                // accepts.
                if (mRILs.length < simCount) {
                    mRILs = initRILs();
                    mRatSwitcher.updateRILs(mRILs);
                    initSwitchInterface();
                }
            }
        }
    };
}
