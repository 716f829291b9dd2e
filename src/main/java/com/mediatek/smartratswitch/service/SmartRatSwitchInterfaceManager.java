/*
 * Publishes one binder object under the service name "smartratswitch" so other processes can reach
 * the smart RAT switch logic. It forwards each incoming call straight to the shared
 * SmartRatController, or to AppStatusProvider for app properties. The object is built once through
 * init(), which the service calls at startup and again when the SIM slot count grows; later calls
 * only swap in a longer RIL array.
 */
package com.mediatek.smartratswitch.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.telephony.Rlog;
import android.util.Log;

import com.mediatek.smartratswitch.ISmartRatSwitch;
import com.mediatek.smartratswitch.SmartRAT.SmartRatController;
import com.mediatek.smartratswitch.SmartRAT.SmartRatSwitchRIL;
import com.mediatek.smartratswitch.common.AppStatusProvider;

public class SmartRatSwitchInterfaceManager extends ISmartRatSwitch.Stub {
    private static final String TAG = "SmartRatSwitchIntfMgr";

    /**
     * Created on the first init() call and returned by every later one; guarded by the class lock.
     */
    private static SmartRatSwitchInterfaceManager sInstance;
    /**
     * Static so a later init() can replace it without building a new instance; it is only ever
     * replaced by a longer array.
     */
    private static SmartRatSwitchRIL[] mRILs;

    private Context mContext;
    private MainThreadHandler mMainThreadHandler;
    private PackageManager mPkgMgr;
    private AppStatusProvider mAppProvider;
    private SmartRatController mRatController;

    /**
     * Repeated calls never build a second instance: with a longer array, e.g. 2 RILs after 1, only
     * the static RIL array changes; with an equal or shorter one the call only logs.
     */
    public static SmartRatSwitchInterfaceManager init(Context context,
            SmartRatSwitchRIL[] rils) {
        synchronized (SmartRatSwitchInterfaceManager.class) {
            if (sInstance == null) {
                sInstance = new SmartRatSwitchInterfaceManager(context, rils);
            } else if (rils.length > mRILs.length) {
                // update mRILs when more RILs are available
                mRILs = rils;
            } else {
                Log.wtf(TAG, "init() called multiple times!  sInstance = "
                        + sInstance);
            }
            return sInstance;
        }
    }

    protected SmartRatSwitchInterfaceManager(Context context,
            SmartRatSwitchRIL[] rils) {
        mContext = context;
        mRILs = rils;

        mMainThreadHandler = new MainThreadHandler(this);
        mPkgMgr = mContext.getPackageManager();
        mAppProvider = AppStatusProvider.getInstance(mContext);
        mRatController = SmartRatController.getInstance(mContext);

        // Registration comes last so binder calls arriving at once find mAppProvider and
        // mRatController already set.
        publish();
    }

    private void publish() {
        Rlog.d(TAG, "publish: " + this);

        ServiceManager.addService("smartratswitch", this);
    }

    public void setCustAppProperty(String action, int property) {
        mAppProvider.setCustAppProperty(action, property);
    }

    public int getLastOperation() {
        return mRatController.getLastOperation();
    }

    public void forceEnable5G(boolean on) {
        mRatController.forceEnable5G(on);
    }

    public void forceDisable5G(boolean on) {
        mRatController.forceDisable5G(on);
    }

    public void configWokingMode(int mode) {
        mRatController.configWokingMode(mode);
    }

    public void setKeepRatDuration(int duration) {
        mRatController.setKeepRatDuration(duration);
    }

    public void resetKeepRatDuration() {
        mRatController.resetKeepRatDuration();
    }

    public void setNextTput(String pkg, int tput, int duration) {
        mRatController.setNextTput(pkg, tput, duration);
    }

    public void resetNextTput(String pkg) {
        mRatController.resetNextTput(pkg);
    }

    /**
     * Built with Handler's default constructor, so it runs on the looper of the thread that
     * created the manager; every message falls to the default branch and is only logged.
     */
    public class MainThreadHandler extends Handler {
        final SmartRatSwitchInterfaceManager manager;

        public MainThreadHandler(SmartRatSwitchInterfaceManager manager) {
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            Rlog.d(TAG, "MainThreadHandler.handleMessage : " + msg.what);
            switch (msg.what) {
                default: {
                    Rlog.w(TAG, "MainThreadHandler: unexpected message code: " + msg.what);
                }
            }
        }
    }
}
