/*
 * Watches per-app mobile data use and asks SmartRatSwitcher to move data between 4G and 5G, where
 * enableSCGFailure is the 4G step and disableSCGFailure the 5G step. updateRunningThread starts a
 * handler loop when a setting, the RRC connection and a SIM allow it. Each pass of mRunnable
 * checks the blocking conditions, then calls updateUsage, which samples cumulative byte counters
 * into per-package windows and idle/LTE phase statistics. The pass then either forces 5G or lets
 * updateRat vote across the running apps. Switcher callbacks feed back readiness, the last switch
 * time and the last operation, and a keep-RAT hold spaces out every switch.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.app.ActivityManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.Rlog;
import android.telephony.TelephonyManager;

import com.mediatek.smartratswitch.common.AppStatusProvider;
import com.mediatek.smartratswitch.common.InformationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances come only from getInstance, which keeps a single one. Every field below is shared
 * between the handler-driven mRunnable, the switcher callbacks and the public setters.
 */
public class SmartRatController {
    //macro for notifyEvent
    private static final int NOTIFY_EVENT_ON_USAGE_CHANGE = 0;
    /**
     * Sent by updateUsage when a tracked app enters the idle phase, meaning its Rx rate is below
     * the idle threshold.
     */
    private static final int NOTIFY_EVENT_ON_IDLE = 1;
    /**
     * Sent when an app enters the band strictly between the idle and LTE thresholds.
     */
    private static final int NOTIFY_EVENT_ON_WITHIN_LTE = 2;
    /**
     * Sent when an app rises above the LTE threshold from either the idle phase or the LTE band.
     */
    private static final int NOTIFY_EVENT_ON_OVER_LTE = 3;
    //macro for switching operation
    private static final int SMART_OP_SWITCH_TO_4G = 0;
    /**
     * Values stored in mLastSwitchOperation. A value of -1 there means no switch has been decided
     * yet, and updateRat treats that as its first run.
     */
    private static final int SMART_OP_SWITCH_TO_5G = 1;

    // Collection of registered listeners.
    protected final Set mListeners = Collections.newSetFromMap(new ConcurrentHashMap(8, 0.9f, 1));
    /**
     * All logging goes through the radio log with one fixed tag.
     */
    final void log(String s) {
        Rlog.d("SmartRatController", s);
    }

    /**
     * True from a start in updateRunningThread until a stop there or in mRunnable. It keeps a
     * second copy of the loop from being posted.
     */
    boolean mStarted = false;
    /**
     * Set by onSmartRatSwitchConnection. While it is false, updateRat is blocked, but a forced
     * return to 5G still goes ahead.
     */
    boolean mRilReady = false;
    /**
     * One of the three conditions updateRunningThread needs before it starts the loop.
     */
    boolean mRrcConnected = false;
    boolean mIsRrcChange = false;

    /**
     * Set by setKeepRatDuration. getKeepRatDuration uses it only when it is positive and the
     * system property does not override it.
     */
    private int mKeepRatDuration = 0;
    // feature: disable RAT switch based on NW state timer start
    boolean mDuringWaitingNwReady;
    /**
     * Start of that wait. It is read only while mDuringWaitingNwReady is true, so it must be set
     * together with the flag.
     */
    Date mStartWaitingNwReadyTime;
    // feature: disable RAT switch based on NW state timer end

    //special case for the Speedtest app
    private static final String SUPPORT_5G_APP_LIST = "org.zwanoo.android.speedtest";

    /**
     * Static cache that getStatsService fills lazily and synchronized.
     */
    private static NetworkStatsManager mStatsManager;
    /**
     * Single instance created by getInstance.
     */
    private static SmartRatController sInstance;
    private Context mContext;
    private PackageManager mPkgMgr;
    private ActivityManager mAppMgr;
    /**
     * Receives the 4G/5G requests and reports back through smartRatSwitchEventListener.
     */
    SmartRatSwitcher mSwitcher;
    InformationUtil mUtil;
    public AppStatusProvider mAppProvider;
    private smartRatSwitchEventListener mSwitchEventListener;
    private appEventListener mEventListener;

    private ContentObserver mContentObserver;

    /**
     * Maps a package name to an ArrayList of Long. Index 0 holds the last cumulative Rx counter
     * and the later indexes hold per-pass Rx deltas, at most 49 of them.
     */
    private Map mRxUsageSlidingWindowMap;
    /**
     * Same layout as the Rx window, filled from the Tx counters.
     */
    private Map mTxUsageSlidingWindowMap;
    /**
     * Maps a package name to 8 Longs: sample count, min, max, average and weighted average idle
     * duration, current idle duration, average sample count, and current LTE duration. A current
     * duration of -1 means that phase is not running.
     */
    private Map mUsageStaticsMap;
    /**
     * Maps the foreground activity name to the highest Rx rate per second seen while it was in
     * front, truncated to a long.
     */
    private Map mActivityMaxUsageStaticsMap;
    /**
     * Maps a package name to the time its counters were last read. Entries are added and removed
     * together with the window and statistics maps, and getUidRxBytes relies on that.
     */
    private Map mUsageLastTimeMap;
    /**
     * Maps a package name to an expected rate per second set by setNextTput. While an entry is
     * present, it replaces the real counter for an app that is already tracked.
     */
    private Map mExpectTxMap;
    private Map mExpectRxMap;
    private Map mEventListenerMap;
    /**
     * Last data network type reported by onDataNetworkTypeChange. It is only logged.
     */
    int mCurrentRat;
    /**
     * Start of the keep-RAT hold. It is set at construction, on each successful switch response
     * and directly in the fake-switch paths, and every switch path compares now minus this time
     * with getKeepRatDuration.
     */
    Date mLastSwitchTime;
    /**
     * Starts at -1, then holds SMART_OP_SWITCH_TO_4G or SMART_OP_SWITCH_TO_5G. updateRat picks its
     * branch by this value, and onSmartRatSwitchResult inverts it on a nonzero notification.
     */
    int mLastSwitchOperation;
    public int mIsDuringCodec;
    /**
     * Public flags. The runnable reads the two "got worse" flags, forces 5G for that pass and
     * clears them.
     */
    public boolean mIsFpsGotWorse;
    public boolean mIsResolutionGotWorse;
    /**
     * While this is true, the runnable blocks RAT decisions until 30 s after mCodecStartTime, so
     * mCodecStartTime must be set before the flag.
     */
    public boolean mIsDuringCodecStarting;
    Date mCodecStartTime;
    /**
     * Per-package request read by updateRat. mKeepRat is -1 for none, 0 votes 4G and 1 votes 5G
     * for mKeepRatPkg, for mKeepRatPkgDuration ms from mKeepRatStartTime.
     */
    private int mKeepRatPkgDuration = 0;
    private int mKeepRat = -1;
    private String mKeepRatPkg = "";
    private Date mKeepRatStartTime;
    // feature: disable RAT switch based on NW state timer start
    int mLastSubId = -1;
    int mLastDataSubId = -1;
    boolean mLastFlightMode = false;
    // feature: disable RAT switch based on NW state timer end
    private int mUTmode;

    /**
     * Supplies generated counters when bit 2 of getUTMode is set.
     */
    private SmartRatDummyUsageGenerator mUsageGenerator;
    /**
     * Set by forceEnable5G and forceDisable5G. updateRat checks force4G first, and either flag
     * ends the app loop at the first running app that reaches the check.
     */
    private boolean force5G = false;
    private boolean force4G = false;

    //macro for working modes
    private static final int NORMAL_MODE = 0;
    /**
     * NORMAL_MODE (0) turns on the call, hotspot, tethering, sub/SIM/flight, network-connection
     * and codec checks in the runnable. Any other value set through configWokingMode skips them.
     */
    int mWorkingMode = 0;
    /**
     * Set when a stop is requested before the keep-RAT hold ends. The runnable then finishes the
     * stop later, and a new start request cancels it instead.
     */
    boolean mPendingForce5G = false;

    /**
     * The Handlers are built on the calling thread's Looper, so that thread must have one.
     * mLastSwitchTime, mUtil and the other fields read by updateRunningThread are set before the
     * call at the end.
     */
    private SmartRatController(Context context) {
        mContext = context;
        mUsageHandler = new Handler();
        mRxUsageSlidingWindowMap = new HashMap();
        mTxUsageSlidingWindowMap = new HashMap();
        mUsageStaticsMap = new HashMap();
        mActivityMaxUsageStaticsMap = new HashMap();
        mUsageLastTimeMap = new HashMap();
        mExpectTxMap = new HashMap();
        mExpectRxMap = new HashMap();
        mEventListenerMap = new HashMap();
        mPkgMgr = mContext.getPackageManager();
        mAppMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mSwitcher = SmartRatSwitcher.getInstance();
        mUtil = InformationUtil.getInstance(mContext);
        mAppProvider = AppStatusProvider.getInstance(mContext);
        mSwitchEventListener = new smartRatSwitchEventListener();
        mSwitcher.addSmartRatSwitcherListener(mSwitchEventListener);
        mEventListener = new appEventListener(this);
        mAppProvider.addListener(mEventListener);
        mCurrentRat = 0;
        mLastSwitchTime = new Date(System.currentTimeMillis());
        mLastSwitchOperation = -1;
        mIsDuringCodec = 0;
        mIsFpsGotWorse = false;
        mIsResolutionGotWorse = false;
        mIsDuringCodecStarting = false;
        mUTmode = 1;
        // feature: disable RAT switch based on NW state timer start
        mLastFlightMode = mUtil.isDuringFlightMode();
        // feature: disable RAT switch based on NW state timer end
        mUsageGenerator = SmartRatDummyUsageGenerator.getInstance(mContext);

        // Any change of the global setting makes updateRunningThread re-check whether the loop
        // should run.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                log("onChange() selfChange : " + selfChange);
                updateRunningThread();
            }
        };
        mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                "smart_rat_switch_enabled"), false, mContentObserver);
        // mRrcConnected is still false and getUTMode returns 0, so this call takes neither the
        // start nor the stop path. The loop starts on a later nonzero onRrcConnectionState report.
        updateRunningThread();
        mRilReady = false;
        mRrcConnected = false;
    }

    /**
     * Handler on the constructing thread. mRunnable is posted to it and removed from it only here.
     */
    final Handler mUsageHandler;
    /**
     * One pass of the monitoring loop. It either finishes a pending stop without reposting, or
     * checks the blocking conditions, updates usage, forces 5G or calls updateRat, and reposts
     * itself after 2000 ms.
     */
    final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isRatChanged = false;
            boolean needUpdate = false;
            boolean forceNR = false;
            // getUTMode returns 0, so every isFake branch below takes its real-device side.
            int mode = getUTMode();
            boolean isFake = ((mode & 1) != 0);
            boolean isNormalMode = (mWorkingMode == NORMAL_MODE);
            String reason = "run() with mode " + mWorkingMode + " : ";

            // A pending stop retries every 5 s until the keep-RAT hold has passed. The first pass
            // at least getKeepRatDuration ms after mLastSwitchTime then stops the loop the same
            // way updateRunningThread does.
            if (mPendingForce5G) {
                Date nowTime = new Date (System.currentTimeMillis());
                long msec = nowTime.getTime() - mLastSwitchTime.getTime();
                if (msec < getKeepRatDuration()) {
                    log("run() cannot switch 5G due not exceed monitoring time");
                    mUsageHandler.postDelayed(mRunnable, 5000);
                    return;
                }
                // Baselines move to now so the stopped interval is not counted as one large delta
                // when the loop starts again.
                mStarted = false;
                mPendingForce5G = false;
                log("run() stop mRunnable");
                updateTimePerRunToNow ();

                // Returning to 5G here also starts the 30 s network wait.
                if (mUtil.isDeviceSupport5G() && mLastSwitchOperation != SMART_OP_SWITCH_TO_5G) {
                    if (!isFake) {
                        mSwitcher.disableSCGFailure();
                    } else {
                        mLastSwitchTime = new Date (System.currentTimeMillis());
                    }
                    mLastSwitchOperation = SMART_OP_SWITCH_TO_5G;
                    mUtil.showToast("Switch to 5G");
                    // feature: disable RAT switch based on NW state timer start
                    mDuringWaitingNwReady = true;
                    mStartWaitingNwReadyTime = new Date(System.currentTimeMillis());
                    // feature: disable RAT switch based on NW state timer end
                }
                // Clears any other queued copy, so after a stop nothing runs until
                // updateRunningThread starts it again.
                mUsageHandler.removeCallbacks(mRunnable);
                return;
            }

            // checking conditions of disable RAT switch
            // 1: during stop run
            // 2: RAT switch setting is off (need switch 5G)
            // 3: RIL not ready
            // 4: during SA
            // 5: not allow NR/LTE setting
            // 6: a RAT switch transaction is ongoing
            // 7: during Call (need switch 5G)
            // 8: during Wifi Hotspot (need switch 5G)
            // 9: during USB Tethering (need switch 5G)
            // 10: Data Switch (need switch 5G)
            // 11: Sim Switch (need switch 5G)
            // 12: during flight mode on/off (need switch 5G)
            // 13: wait network stable after (10) => (12)
            // 14: Network interface is disconnected (no usage update)
            // 15: RAT is wifi (need switch 5G)
            // 16-17: codec parameter got worse / codec starting
            if (mUtil.isStopRun()) {
                needUpdate = false;
                reason = reason + "isStopRun, ";
            } else {
                needUpdate = true;
            }
            // The checks below can only clear isRatChanged, so updateRat runs only when every
            // check passes. forceNR instead collects the conditions that request 5G.
            isRatChanged = needUpdate;
            // The loop can run with this setting off when the power-saving setting keeps it
            // started. In that case it neither measures usage nor decides, but it can still force
            // 5G.
            if (!mUtil.isSmartRatSwitchEnable() && !isFake) {
                isRatChanged = false;
                needUpdate = false;
                forceNR = true;
                reason = reason + "rat switch setting is off, ";
            }
            if (!mRilReady) {
                isRatChanged = false;
                reason = reason + "RILJ not ready, ";
            }
            // data network type 4 is reported during SA
            if (mSwitcher.getDataNetworkType() == 4) {
                isRatChanged = false;
                reason = reason + "during SA, ";
            }
            if (!isSettingAllowSwitchRat() && !isFake) {
                isRatChanged = false;
                reason = reason + "User not prefer NR/LTE, ";
            }
            if (mSwitcher.getState() != 0) {
                isRatChanged = false;
                reason = reason + "switch RAT is ongoing, ";
            }
            // The call, hotspot and tethering checks run only in normal mode, and each also
            // requests 5G.
            if (mUtil.isDuringCall() && isNormalMode) {
                isRatChanged = false;
                forceNR = true;
                reason = reason + "during Call, ";
            }
            if (mUtil.isWifiApEnable() && isNormalMode) {
                isRatChanged = false;
                forceNR = true;
                reason = reason + "during Wifi Hotspot, ";
            }
            if (mUtil.isDuringUsbTethering() && isNormalMode) {
                isRatChanged = false;
                forceNR = true;
                reason = reason + "during USB Tethering, ";
            }
            // feature: disable RAT switch due to during Sim Switch/
            // Flight mode on/off/Data Switch start
            if (isNormalMode) {
                // A change of default data sub, default sub or flight state blocks this pass,
                // requests 5G and restarts the 30 s wait. The new value is stored so that the next
                // pass does not see the same change again.
                int subId = mUtil.getDefaultDataSubId();
                if (mLastDataSubId != subId) {
                    isRatChanged = false;
                    forceNR = true;
                    reason = reason + "Data Switch, ";
                    mDuringWaitingNwReady = true;
                    mStartWaitingNwReadyTime = new Date(System.currentTimeMillis());
                    mLastDataSubId = subId;
                }
            }
            if (isNormalMode) {
                int subId = mUtil.getDefaultSubId();
                if (mLastSubId != subId) {
                    isRatChanged = false;
                    forceNR = true;
                    reason = reason + "Sim Switch, ";
                    mDuringWaitingNwReady = true;
                    mStartWaitingNwReadyTime = new Date(System.currentTimeMillis());
                    mLastSubId = subId;
                }
            }
            if (isNormalMode) {
                boolean isFlightMode = mUtil.isDuringFlightMode();
                if (mLastFlightMode != isFlightMode) {
                    isRatChanged = false;
                    forceNR = true;
                    reason = reason + "Flight Mode, ";
                    mDuringWaitingNwReady = true;
                    mStartWaitingNwReadyTime = new Date(System.currentTimeMillis());
                    mLastFlightMode = isFlightMode;
                }
            }
            if (isNormalMode) {
                // Example: after a change at t = 0, passes up to 30000 ms block decisions. The
                // first pass more than 30000 ms later clears the flag without blocking.
                if (mDuringWaitingNwReady) {
                    Date nowTime = new Date (System.currentTimeMillis());
                    long msec = (nowTime.getTime() - mStartWaitingNwReadyTime.getTime());
                    if (msec > 30000) {
                        mDuringWaitingNwReady = false;
                    } else {
                        isRatChanged = false;
                        reason = reason + "Wait for NW stablely, ";
                    }
                }
            }
            // feature: disable RAT switch due to during Sim Switch/
            // Flight mode on/off/Data Switch end

            if (!isFake && isNormalMode) {
                // 0: disconnected, 1: Wi-Fi
                int networktype = mUtil.getNetworkConnection();
                // When disconnected, the usage update is dropped too, so updateTimePerRunToNow
                // moves the counters instead.
                if (networktype == 0) {
                    needUpdate = false;
                    isRatChanged = false;
                    reason = reason + "NW is disconnected, ";
                } else if (networktype == 1) {
                    isRatChanged = false;
                    forceNR = true;
                    reason = reason + "RAT is Wifi, ";
                }
            }
            if (isNormalMode) {
                // feature: disable RAT switch due to during Codec negotiation start
                if (mIsFpsGotWorse || mIsResolutionGotWorse) {
                    log("run() codec parameter get worse, just update usage and force 5G RAT");
                    // The flags are one-shot: clearing them here means one report forces 5G for
                    // this pass only.
                    forceNR = true;
                    mIsFpsGotWorse = false;
                    mIsResolutionGotWorse = false;
                }
                // The flag clears on the first pass at least 30000 ms after mCodecStartTime, and
                // that pass may decide.
                if (mIsDuringCodecStarting) {
                    Date nowTime = new Date (System.currentTimeMillis());
                    long msec = (nowTime.getTime() - mCodecStartTime.getTime());
                    if (msec < 30000) {
                        isRatChanged = false;
                        log("run() codec starting, just update usage");
                    } else {
                        log("run() codec starting done");
                        mIsDuringCodecStarting = false;
                    }
                }
                // feature: disable RAT switch due to during Codec negotiation end
            }

            reason = reason + " => final : ";
            if (needUpdate) {
                reason = reason + "need update usage, ";
            } else {
                reason = reason + "no need update usage, ";
            }
            if (isRatChanged) {
                reason = reason + "need update RAT, ";
            } else {
                reason = reason + "no need update RAT, ";
            }
            if (forceNR) {
                reason = reason + "need Force 5G, ";
            } else {
                reason = reason + "no need Force 5G, ";
            }
            log(reason);

            // Even without a usage update, counters and timestamps move to now so that skipped
            // time is not counted in the next delta.
            if (needUpdate) {
                updateUsage();
            } else {
                updateTimePerRunToNow ();
            }

            // forceNR takes priority over isRatChanged. On a device without 5G support it is
            // ignored and updateRat may still run. The keep-RAT hold applies here, and this path
            // does not start the network wait.
            if (forceNR && mUtil.isDeviceSupport5G()) {
                if (mLastSwitchOperation != SMART_OP_SWITCH_TO_5G) {
                    Date nowTime = new Date (System.currentTimeMillis());
                    long msec = nowTime.getTime() - mLastSwitchTime.getTime();
                    if (msec < getKeepRatDuration()) {
                        log("run() cannot switch 5G due not exceed monitoring time");
                    } else {
                        if (!isFake) {
                            mSwitcher.disableSCGFailure();
                        } else {
                            mLastSwitchTime = new Date (System.currentTimeMillis());
                        }
                        mLastSwitchOperation = SMART_OP_SWITCH_TO_5G;
                        mUtil.showToast("Switch to 5G");
                    }
                }
            } else if (isRatChanged) {
                updateRat();
            }
            // Every path that reaches this line reposts, so the loop keeps running every 2 s until
            // a stop removes it.
            mUsageHandler.postDelayed(mRunnable, 2000);
        }
    };

    /**
     * Creates the controller on the first call, and later calls return it and ignore their
     * context. Locking on the class keeps two concurrent first calls from building two
     * controllers.
     */
    public static SmartRatController getInstance(Context context) {
        synchronized (SmartRatController.class) {
            if (sInstance == null) {
                sInstance = new SmartRatController(context);
                Rlog.d("SmartRatController", "getInstance(context) new sInstance = " +
                 sInstance);
            } else {
                Rlog.d("SmartRatController",
                 "getInstance(context) called multiple times sInstance = " + sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Clears mUTmode and returns 0 on each call, so the fake-switch bit (1) and the
     * generated-usage bit (2) that callers test are never set.
     */
    final int getUTMode() {
        mUTmode = 0;

        return mUTmode;
    }

    /**
     * Synchronized so the static cache is filled once. It stays null if the service is
     * unavailable, and getUidStats then skips the query.
     */
    private synchronized NetworkStatsManager getStatsService() {
        if (mStatsManager == null) {
            mStatsManager = mContext.getSystemService(NetworkStatsManager.class);
        }
        return mStatsManager;
    }

    /**
     * Sums every mobile bucket for the uid on the current subscriber from time 0 to two hours past
     * now, giving a cumulative count. Type 0 sums Rx and any other value sums Tx. Returns 0 when
     * the stats or telephony service is missing.
     */
    private long getUidStats(int uid, int type) {
        NetworkStatsManager manager;
        manager = getStatsService();

        long result = 0;
        long end = System.currentTimeMillis() + 3600*2*1000;
        NetworkStats.Bucket bucket;
        TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);

        if (manager != null && tm != null) {
            NetworkStats nwss = manager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE,
                                tm.getSubscriberId(), 0, end, uid);
            bucket = new NetworkStats.Bucket();
            while (nwss.hasNextBucket() && nwss.getNextBucket(bucket)) {
                if (type == 0) {
                    result += bucket.getRxBytes();
                } else {
                    result += bucket.getTxBytes();
                }
            }
            nwss.close();
        }
        return result;
    }

    /**
     * Returns a cumulative Rx count for the app. Generated usage comes first, then an expected
     * rate from setNextTput for an app that is already tracked, and otherwise the real stats.
     */
    private long getUidRxBytes(String packageName, int uid) {
        long rxBytes = 0;
        int mode = getUTMode();

        if ((mode & 2) != 0) {
            rxBytes = mUsageGenerator.getUidRxBytes(packageName, uid);
        } else if (mExpectRxMap.containsKey(packageName) && mUsageLastTimeMap.containsKey(packageName)) {
            // Example: a last counter of 10000, an expected rate of 500 and 2000 ms since the last
            // read give 10000 + 500 * 2000 / 1000 = 11000.
            long expectRxBytes = (long)mExpectRxMap.get(packageName);
            Date oldTime = (Date)mUsageLastTimeMap.get(packageName);
            // Calculate the gap between now and last time update
            Date newTime = new Date (System.currentTimeMillis());
            long timeDiff = (newTime.getTime() - oldTime.getTime());
            // The expected bytes add to the last counter, so the result stays cumulative like the
            // stats. An app not tracked yet reads its stats.
            rxBytes = (long)((ArrayList)mRxUsageSlidingWindowMap.get(packageName)).get(0)
                    + (long)(expectRxBytes * timeDiff / (double)1000);
        } else {
            rxBytes = getUidStats(uid, 0);
        }
        return rxBytes;
    }

    /**
     * Works like getUidRxBytes for Tx. The stats query passes type 2, which getUidStats treats as
     * Tx.
     */
    private long getUidTxBytes(String packageName, int uid) {
        long txBytes = 0;
        int mode = getUTMode();

        if ((mode & 2) != 0) {
            txBytes = mUsageGenerator.getUidTxBytes(packageName, uid);
        } else if (mExpectTxMap.containsKey(packageName) && mUsageLastTimeMap.containsKey(packageName)) {
            long expectTxBytes = (long)mExpectTxMap.get(packageName);
            Date oldTime = (Date)mUsageLastTimeMap.get(packageName);
            // Calculate the gap between now and last time update
            Date newTime = new Date (System.currentTimeMillis());
            long timeDiff = (newTime.getTime() - oldTime.getTime());
            // The expected bytes add to the last counter, so the result stays cumulative like the
            // stats. An app not tracked yet reads its stats.
            txBytes = (long)((ArrayList)mTxUsageSlidingWindowMap.get(packageName)).get(0)
                    + (long)(expectTxBytes * timeDiff / (double)1000);
        } else {
            txBytes = getUidStats(uid, 2);
        }

        return txBytes;
    }

    /**
     * Sets expected rates per second for the package, used by the byte getters in place of the
     * stats until resetNextTput. They only affect apps that are already tracked.
     */
    public void setNextTput(String packageName, int txBytes, int rxBytes) {
        mExpectTxMap.put(packageName, new Long(txBytes));
        mExpectRxMap.put(packageName, new Long(rxBytes));
    }

    public void resetNextTput(String packageName) {
        mExpectTxMap.remove(packageName);
        mExpectRxMap.remove(packageName);
    }

    /**
     * Chooses the expected idle duration that updateRat compares against: 0 is the minimum, 1 the
     * average and 2 the weighted average, and other positive values fall back to the minimum. The
     * property defaults to 2, and negative values also become 2.
     */
    private int getRatSwitchMode() {
        int mode = mUtil.getSystemPropertiesInt("persist.vendor.sss.switch.mode", 2);
        if (mode < 0) {
            mode = 2;
        }
        return mode;
    }

    // Custom duration to keep the current RAT after a switch
    public void setKeepRatDuration(int duration) {
        // Value in ms. Zero or negative values are ignored by getKeepRatDuration, which then uses
        // 15000 unless the property is set.
        mKeepRatDuration = duration;
    }

    /**
     * After this call the property or the 15000 ms default applies again.
     */
    public void resetKeepRatDuration() {
        mKeepRatDuration = 0;
    }

    /**
     * Minimum ms between switches, chosen in this order: a positive system property, then a
     * positive setKeepRatDuration value, then 15000. It is read on each check, so a property
     * change applies on the next pass.
     */
    final int getKeepRatDuration() {
        int duration;
        int cusKeepRatDuration = mUtil.getSystemPropertiesInt("persist.vendor.sss.keepRat", -1);

        if (cusKeepRatDuration > 0) {
            duration = cusKeepRatDuration;
            log("getKeepRatDuration() cusKeepRatDuration = " + cusKeepRatDuration);
        } else {
            if (mKeepRatDuration > 0) {
                duration = mKeepRatDuration;
                log("getKeepRatDuration() mKeepRatDuration = " + mKeepRatDuration);
            } else {
                duration = 15000;
                log("getKeepRatDuration() 15000");
            }
        }
        return duration;
    }

    // Extra margin added to the idle duration before switching to 4G
    private int getValuableDuration() {
        int duration;
        int cusValuableDuration = mUtil.getSystemPropertiesInt("persist.vendor.sss.valuableTime", -1);

        // In updateRat, a switch to 4G before overtime needs the current idle time plus this
        // margin to stay below the expected idle duration.
        if (cusValuableDuration > 0) {
            duration = cusValuableDuration;
        } else {
            duration = 2500;
        }
        return duration;
    }

    /**
     * Switcher callbacks. They update the shared fields that the runnable and updateRat read.
     */
    class smartRatSwitchEventListener implements SmartRatSwitcher.smartRatSwitchEventListener {
        @Override
        public void onSmartRatSwitchResponse(int errorCode) {
            log("onResult() errorCode = " + errorCode);
            // Only a successful response restarts the keep-RAT hold. A failed one leaves the
            // previous time in place.
            if (errorCode == 0) {
                mLastSwitchTime = new Date (System.currentTimeMillis());
            }
        }

        @Override
        public void onSmartRatSwitchResult(int notification) {
            log("onRatNotification() notification = " + notification);
            // Any nonzero notification inverts the recorded operation: 4G becomes 5G, and 5G or -1
            // becomes 4G.
            if (notification != 0) {
                if (mLastSwitchOperation == SMART_OP_SWITCH_TO_4G) {
                    mLastSwitchOperation = SMART_OP_SWITCH_TO_5G;
                } else {
                    mLastSwitchOperation = SMART_OP_SWITCH_TO_4G;
                }
            }
        }

        @Override
        public void onDataNetworkTypeChange(int rat) {
            log("onDataNetworkTypeChange() networkType = " + rat);
            mCurrentRat = rat;
        }

        @Override
        public void onSmartRatSwitchConnection(int state) {
            // Any nonzero state marks the RIL as ready.
            if (state == 0) {
                mRilReady = false;
            } else {
                mRilReady = true;
            }
        }

        @Override
        public void onRrcConnectionState(int state) {
            // mIsRrcChange is true only when the state really flipped. updateRunningThread uses it
            // to pick a 1 s rather than 30 s start delay.
            if (state == 0) {
                if (mRrcConnected) {
                    mIsRrcChange = true;
                } else {
                    mIsRrcChange = false;
                }
                mRrcConnected = false;
            } else {
                if (!mRrcConnected) {
                    mIsRrcChange = true;
                } else {
                    mIsRrcChange = false;
                }
                mRrcConnected = true;
            }
            // Runs on every report, flipped or not. With the loop already running and the
            // conditions unchanged, it changes nothing.
            updateRunningThread ();
        }
    }

    /**
     * True only for preferred network modes 24 through 33 inclusive. For any other mode the
     * runnable blocks decisions unless fake mode is on.
     */
    final boolean isSettingAllowSwitchRat() {
        int prefNwType = mSwitcher.getPreferredNetworkMode();

        boolean ret = false;
        if (prefNwType >= 24 && prefNwType <= 33) {
            ret = true;
        }
        return ret;
    }

    // app properties: 0 default, 1 prefer 5G, 4 keep 5G
    private int getAppProperty(String packageName, int uid) {
        // The checks run in order and the first match returns: the listed package gives 4, custom
        // bit 1 gives 4, custom bit 2 gives 4, a store app gives 1, any low-latency app in use
        // gives 4, and otherwise 0.
        int appProperty = 0;
        ApplicationInfo overallInfo = null;

        // A missing package leaves overallInfo null, which only changes the logged category to -1.
        try {
            overallInfo = mPkgMgr.getApplicationInfo(packageName, 0);
       } catch (PackageManager.NameNotFoundException nnfe) {}

        String fgPkg = mAppProvider.getCurrentApp();
        String fgActivity = mAppProvider.getCurrentActivity();
        boolean isForeground = packageName.equals(fgPkg);
        boolean isGame = mAppProvider.isGameApp(packageName, uid);
        // The log text, including the uid importance query, is built on every call before any
        // check.
        String appInfo = "getAppProperty() package_name : " + packageName +
            ", important : " + mAppMgr.getUidImportance(uid) + ", ApplicationInfo.category : " +
            (overallInfo != null ? overallInfo.category : -1) + ", fgPkg = " + fgPkg +
            ", fgActivity = " + fgActivity +
            ", isFg : " + isForeground + ", isGame : " + isGame;

        if (packageName.equals(SUPPORT_5G_APP_LIST)) {
            log("getAppProperty() " + packageName + " is Speedtest app, force 5G");
            appProperty = 4;
            return appProperty;
        }

        int app_feature = mAppProvider.getCustAppProperty(packageName);
        if ((app_feature & 1) != 0) {
            log(appInfo + ", need low latency, force 5G");
            appProperty = 4;
            return appProperty;
        } else if ((app_feature & 3) != 0) {
            log(appInfo + ", is a special game, force 5G");
            appProperty = 4;
            return appProperty;
        } else if (mAppProvider.isStoreApp(packageName)) {
            log(appInfo + ", is a store App, prefer 5G");
            appProperty = 1;
            return appProperty;
        } else if (mAppProvider.duringLowLatencyApp()) {
            log(appInfo + ", during low latency app, force SA 5G");
            appProperty = 4;
            return appProperty;
        } else {
            return appProperty;
        }
    }

    //feature: support query last current NR operation
    public int getLastOperation() {
        // Returns -1, SMART_OP_SWITCH_TO_4G or SMART_OP_SWITCH_TO_5G.
        return mLastSwitchOperation;
    }

    //feature: force 5G / 4G
    public void forceEnable5G(boolean enable) {
        // These flags are read only inside updateRat's app loops, so they act only once a running
        // tracked app reaches the check.
        force5G = enable;
    }
    public void forceDisable5G(boolean disable) {
        force4G = disable;
    }

    //feature: working mode
    public void configWokingMode(int mode) {
        // 0 is normal mode; any other value drops the normal-mode checks in the runnable.
        mWorkingMode = mode;
    }

    /**
     * Walks all installed apps, not only running ones. It runs on each start and stop and on every
     * pass that skips updateUsage.
     */
    final void updateTimePerRunToNow () {
        log("updateTimePerRunToNow()");
        List<ApplicationInfo> appList = mPkgMgr.getInstalledApplications(0);
        Date currentTime = new Date (System.currentTimeMillis());

        for (ApplicationInfo element : appList) {
            int uid = element.uid;
            String packageName = element.packageName;

            long rxBytes = getUidRxBytes(packageName, uid);
            long txBytes = getUidTxBytes(packageName, uid);
            long totalBytes = rxBytes + txBytes;
            // Only apps already tracked and with a non-zero counter get their timestamp and
            // counters moved, so the paused traffic is not counted in the next run's delta.
            if ((totalBytes > 0) && (mRxUsageSlidingWindowMap.containsKey(packageName))){
                mUsageLastTimeMap.put(packageName, currentTime);
                ((ArrayList)mRxUsageSlidingWindowMap.get(packageName)).set(0, new Long(rxBytes));
                ((ArrayList)mTxUsageSlidingWindowMap.get(packageName)).set(0, new Long(txBytes));
            }
        }
    }

    /**
     * One sampling pass over all installed apps. New apps with traffic become tracked, tracked
     * running apps get a delta and a phase update, tracked apps that are not running only get
     * their baseline moved, and apps whose total reads 0 are untracked.
     */
    public void updateUsage() {

        List<ApplicationInfo> appList = mPkgMgr.getInstalledApplications(0);
        List<Integer> mRunningAppListUid = mAppProvider.getAppRunningList();

        for (ApplicationInfo element : appList) {
            int uid = element.uid;
            String packageName = element.packageName;
            long rxBytes = getUidRxBytes(packageName, uid);
            long txBytes = getUidTxBytes(packageName, uid);
            long totalBytes = rxBytes + txBytes;

            // Debug only: getAppProperty is called for its log, and its result is dropped.
            if (mUtil.getSystemPropertiesInt("persist.vendor.sss.app_category_debug", 0) > 0) {
               getAppProperty(packageName, uid);
            }

            //totalBytes in uid/packagename could change
            if (totalBytes > 0) {
                // A tracked app always has entries in all four per-package maps, which the lookups
                // below rely on.
                if (mRxUsageSlidingWindowMap.containsKey(packageName)) {
                    Date oldTime = (Date)mUsageLastTimeMap.get(packageName);
                    // Calculate the gap between now and last time update
                    Date newTime = new Date (System.currentTimeMillis());
                    // Milliseconds since the last read of this app. It is the divisor for the
                    // rates below and the step added to the phase timers.
                    long timeDiff = (newTime.getTime() - oldTime.getTime());
                    mUsageLastTimeMap.put(packageName, newTime);

                   // Apps not in the running list only get their timestamp and counters moved.
                   // Their deltas and stats are not touched on this run.
                   if (!mRunningAppListUid.contains(uid)) {
                       String notifytxt = "updateUsage() App: " + packageName
                                   + " is not running, skip check just update time";
                       log(notifytxt);
                       ((ArrayList)mRxUsageSlidingWindowMap.get(packageName)).set(0, new Long(rxBytes));
                       ((ArrayList)mTxUsageSlidingWindowMap.get(packageName)).set(0, new Long(txBytes));
                       continue;
                   }

                    // Example window: [1500, 1000, 200, 300] was first seen at 1000, then rose by
                    // 200 and by 300 to the cumulative 1500 at index 0.
                    ArrayList RxUsageSlidingWindow = (ArrayList)mRxUsageSlidingWindowMap.get(packageName);
                    Long oldRxBytes = (Long)RxUsageSlidingWindow.get(0);
                    Long addedRxBytes = new Long(rxBytes - oldRxBytes.longValue());
                    RxUsageSlidingWindow.set(0, new Long(rxBytes));
                    RxUsageSlidingWindow.add(addedRxBytes);
                    //get a new window
                    int RxWindowSize = RxUsageSlidingWindow.size();
                    final int TPUT_WINDOW_SIZE = 50;
                    // At 51 items, the entries at 2..50 move down one slot and the last slot is
                    // removed. That drops the oldest delta at index 1 and leaves the counter plus
                    // 49 deltas.
                    if (RxWindowSize > TPUT_WINDOW_SIZE) {
                       for (int i = 1; i < (RxWindowSize-1); i++) {
                           RxUsageSlidingWindow.set(i, (Long)RxUsageSlidingWindow.get(i+1));
                       }
                       RxUsageSlidingWindow.remove(RxWindowSize-1);
                    }
                    mRxUsageSlidingWindowMap.put(packageName, RxUsageSlidingWindow);

                    ArrayList TxUsageSlidingWindow = (ArrayList)mTxUsageSlidingWindowMap.get(packageName);
                    Long oldTxBytes = (Long)TxUsageSlidingWindow.get(0);
                    Long addedTxBytes = new Long(txBytes - oldTxBytes.longValue());
                    TxUsageSlidingWindow.set(0, new Long(txBytes));
                    TxUsageSlidingWindow.add(addedTxBytes);
                    //get a new window
                    int TxWindowSize = TxUsageSlidingWindow.size();
                    if (TxWindowSize > TPUT_WINDOW_SIZE) {
                       for (int i = 1; i < (TxWindowSize - 1); i++) {
                           TxUsageSlidingWindow.set(i, (Long)TxUsageSlidingWindow.get(i+1));
                       }
                       TxUsageSlidingWindow.remove(TxWindowSize-1);
                    }
                    mTxUsageSlidingWindowMap.put(packageName, TxUsageSlidingWindow);

                    ArrayList usageStatics = (ArrayList)mUsageStaticsMap.get(packageName);
                    // The thresholds are read again for each app on every pass.
                    long idleThroughput = mUtil.getIdlethroughput();
                    int LteThroughput = mUtil.getLTEthroughput(0);
                    long sampleCount = (long)usageStatics.get(0);
                    long minIdleDuration = (long)usageStatics.get(1);
                    long maxIdleDuration = (long)usageStatics.get(2);
                    long aveIdleDuration = (long)usageStatics.get(3);
                    long weightedAveIdleDuration = (long)usageStatics.get(4);
                    long currentIdleDuration = (long)usageStatics.get(5);
                    long aveSampleCount = (long)usageStatics.get(6);
                    long currentLTEDuration = (long)usageStatics.get(7);
                    // Rates are in bytes per second. A counter that went down gives a negative
                    // rate, which counts as idle. A timeDiff of 0 gives an infinite or NaN rate,
                    // and NaN fails every comparison below.
                    double appRxThroughPutAveTmp = (double)addedRxBytes * 1000 / (double)timeDiff;
                    double appTxThroughPutAveTmp = (double)addedTxBytes * 1000 / (double)timeDiff;
                    int currentRat = mCurrentRat;
                    
                    notifyEvent(NOTIFY_EVENT_ON_USAGE_CHANGE, packageName,
                        appRxThroughPutAveTmp, appTxThroughPutAveTmp, 0, "", "");

                    // Keyed by the activity in front at sampling time, so every running app's rate
                    // on this pass is compared under that same key.
                    String activity = mAppProvider.getCurrentActivity();
                    if (mActivityMaxUsageStaticsMap.containsKey(activity)) {
                       double tmpMax = (long)mActivityMaxUsageStaticsMap.get(activity);
                       if (appRxThroughPutAveTmp > tmpMax) {
                          mActivityMaxUsageStaticsMap.put(activity, new Long((long)appRxThroughPutAveTmp));
                       }
                    } else {
                       mActivityMaxUsageStaticsMap.put(activity, new Long((long)appRxThroughPutAveTmp));
                    }

                    // Computed here only for the log; updateRat repeats this choice for its
                    // decision.
                    long expectIdleDuration = minIdleDuration;
                    if (getRatSwitchMode() != 0) {
                        if (getRatSwitchMode() == 1) {
                            expectIdleDuration = aveIdleDuration;
                        } else if (getRatSwitchMode() == 2) {
                            expectIdleDuration = weightedAveIdleDuration;
                        } else {
                            expectIdleDuration = minIdleDuration;
                        }
                    }

                    // The phase checks after this log use strict comparisons, so a rate exactly
                    // equal to either threshold matches no branch and leaves both timers as they
                    // were.
                    log("updateUsage() mCurrentRat: " + mLastSwitchOperation + ", App: " + packageName +
                          ", Rx: " + rxBytes + "Byte, Tx: " + txBytes + "Byte, Total: " + totalBytes +
                          "Byte, Idle_threshold: " + idleThroughput + ", LTE_threshold: " + LteThroughput +
                          ", increasing_Rx: " + addedRxBytes + ", increasing_Rx_per_sec: " + appRxThroughPutAveTmp +
                          ", increasing_Tx: " + addedTxBytes + ", increasing_Tx_per_sec: " + appTxThroughPutAveTmp +
                          ", expect_idle_time: " + expectIdleDuration + ", realCurrentRat: " + currentRat +
                          ", runTime: " + timeDiff);

                    //idle: [0~idleThroughput)
                    //within LTE : (idleThroughput ~ LteThroughput)
                    //over LTE : (LteThroughput, ~)
                    if (appRxThroughPutAveTmp < (double)idleThroughput) {
                       // Entering idle starts the idle timer at this step's timeDiff and ends any
                       // LTE phase, and staying idle adds timeDiff. Both timers positive, or a
                       // timer at 0, reach only the log.
                       if ((currentIdleDuration < 0) && (currentLTEDuration < 0)) {
                          currentIdleDuration = timeDiff;
                          notifyEvent(NOTIFY_EVENT_ON_IDLE, packageName,
                              0, 0, 0, "", "");
                       } else if ((currentIdleDuration < 0) && (currentLTEDuration > 0)) {
                          currentIdleDuration = timeDiff;
                          notifyEvent(NOTIFY_EVENT_ON_IDLE, packageName,
                              0, 0, 0, "", "");
                          currentLTEDuration = -1;
                       } else if ((currentIdleDuration > 0) && (currentLTEDuration < 0)) {
                          currentIdleDuration += timeDiff;
                       } else {
                          log("updateUsage() should not happen (1)");
                       }
                    } else if ((appRxThroughPutAveTmp > (double)idleThroughput) &&
                        (appRxThroughPutAveTmp < (double)LteThroughput)) {
                       if ((currentIdleDuration < 0) && (currentLTEDuration < 0)) {
                          currentLTEDuration = timeDiff;
                          notifyEvent(NOTIFY_EVENT_ON_WITHIN_LTE, packageName,
                              0, 0, 0, "", "");
                       } else if ((currentIdleDuration < 0) && (currentLTEDuration > 0)) {
                          currentLTEDuration += timeDiff;
                       } else if ((currentIdleDuration > 0) && (currentLTEDuration < 0)) {
                          // Leaving idle for the LTE band folds the finished idle time into the
                          // statistics. Example: idle 6000 with max 5000, min 2000, average 3000
                          // over 2 samples and weighted 3000 gives max 6000, min 2000, average
                          // (3000*2+6000)/3 = 4000 over 3 samples, and weighted (3000+6000)/2 =
                          // 4500.
                          currentLTEDuration = timeDiff;
                          notifyEvent(NOTIFY_EVENT_ON_WITHIN_LTE, packageName,
                              0, 0, 0, "", "");
                          if (currentIdleDuration > maxIdleDuration) {
                              maxIdleDuration = currentIdleDuration;
                          }
                          // The minimum never goes below 1000: an 800 ms period that is below the
                          // current minimum stores 1000.
                          if (currentIdleDuration < minIdleDuration) {
                              if (currentIdleDuration > 1000) {
                                  minIdleDuration = currentIdleDuration;
                              } else {
                                  minIdleDuration = 1000;
                              }
                          }
                          aveIdleDuration = (aveIdleDuration * aveSampleCount + currentIdleDuration)
                                 / (aveSampleCount+1);
                          aveSampleCount = aveSampleCount + 1;
                          weightedAveIdleDuration = (weightedAveIdleDuration + currentIdleDuration) / 2;
                          currentIdleDuration = -1;
                       } else {
                          log("updateUsage() should not happen (2)");
                       }
                    } else if (appRxThroughPutAveTmp > (double)LteThroughput) {
                       // Above the LTE threshold, nothing changes when no phase is running. Coming
                       // from the LTE band ends that phase, and coming from idle folds the idle
                       // time as in the branch above and ends both phases.
                       if ((currentIdleDuration < 0) && (currentLTEDuration < 0)) {
                          currentLTEDuration = -1;
                          currentIdleDuration = -1;
                       } else if ((currentIdleDuration < 0) && (currentLTEDuration > 0)) {
                          notifyEvent(NOTIFY_EVENT_ON_OVER_LTE, packageName,
                              0, 0, 0, "", "");
                          currentLTEDuration = -1;
                       } else if ((currentIdleDuration > 0) && (currentLTEDuration < 0)) {
                          if (currentIdleDuration > maxIdleDuration) {
                              maxIdleDuration = currentIdleDuration;
                          }
                          if (currentIdleDuration < minIdleDuration) {
                              if (currentIdleDuration > 1000) {
                                  minIdleDuration = currentIdleDuration;
                              } else {
                                  minIdleDuration = 1000;
                              }
                          }
                          aveIdleDuration = (aveIdleDuration * aveSampleCount + currentIdleDuration)
                                  / (aveSampleCount+1);
                          aveSampleCount = aveSampleCount + 1;
                          weightedAveIdleDuration = (weightedAveIdleDuration + currentIdleDuration) / 2;
                          currentLTEDuration = -1;
                          currentIdleDuration = -1;
                          notifyEvent(NOTIFY_EVENT_ON_OVER_LTE, packageName,
                              0, 0, 0, "", "");
                       } else {
                          log("updateUsage() should not happen (3)");
                       }
                    }

                    //update into map

                    usageStatics.set(0, new Long(sampleCount + 1));
                    // Index 0 gets the pass count plus one, and these lines write the possibly
                    // updated values back in the order they were read.
                    usageStatics.set(1, new Long(minIdleDuration));
                    usageStatics.set(2, new Long(maxIdleDuration));
                    usageStatics.set(3, new Long(aveIdleDuration));
                    usageStatics.set(4, new Long(weightedAveIdleDuration));
                    usageStatics.set(5, new Long(currentIdleDuration));
                    usageStatics.set(6, new Long(aveSampleCount));
                    usageStatics.set(7, new Long(currentLTEDuration));
                    mUsageStaticsMap.put(packageName, usageStatics);

                } else {
                    //mRxUsageSlidingWindowMap.containsKey(packageName) = false
                    if (mAppProvider.isDontCareApp(packageName)) {
                        // Apps for which isDontCareApp is true are never tracked, and this check
                        // repeats on every pass.
                        continue;
                    }
                    // Index 1 starts as the first counter, not a delta. updateRat's last-element
                    // check sees that whole counter until the first running update appends a real
                    // delta.
                    ArrayList RxUsageSlidingWindow = new ArrayList();
                    RxUsageSlidingWindow.add(new Long(rxBytes));
                    RxUsageSlidingWindow.add(new Long(rxBytes));
                    mRxUsageSlidingWindowMap.put(packageName, RxUsageSlidingWindow);

                    ArrayList TxUsageSlidingWindow = new ArrayList();
                    TxUsageSlidingWindow.add(new Long(txBytes));
                    TxUsageSlidingWindow.add(new Long(txBytes));
                    mTxUsageSlidingWindowMap.put(packageName, TxUsageSlidingWindow);

                    // The initial phase treats the whole counter as received in 200 ms. Example:
                    // 100 bytes gives 100 * 1000 / 200 = 500 per second, which is compared with
                    // the two thresholds.
                    double appRxThroughPutAveTmp = (double)(new Long(rxBytes)) * 1000 / 200.0;
                    long idleThroughput = mUtil.getIdlethroughput();
                    long LteThroughput = mUtil.getLTEthroughput(0);
                    long currentIdleDuration = -1;
                    long currentLTEDuration = -1;
                    long initSampleCount = 0;
                    long aveIdleDuration = 0;
                    long weightedAveIdleTime = 0;
                    long sampleCount = 1;
                    long maxIdleDuration = 0;
                    // Starts at the largest value, so the first finished idle period always sets
                    // the minimum, with the floor of 1000.
                    long minIdleDuration = Long.MAX_VALUE;
                    // Starting idle sets the timer, average and weighted average to 1. With a
                    // sample count of 0, the first finished idle period then averages to its own
                    // length and weights to (1 + length) / 2. A rate at or above the LTE threshold
                    // starts with both timers at -1.
                    if (appRxThroughPutAveTmp < (double)idleThroughput) {
                        aveIdleDuration = 1;
                        weightedAveIdleTime = 1;
                        currentIdleDuration = 1;
                    } else if ((appRxThroughPutAveTmp < (double)LteThroughput) &&
                        (appRxThroughPutAveTmp > (double)idleThroughput)) {
                        currentLTEDuration = 1;
                    }

                    ArrayList usageStatics = new ArrayList();
                    usageStatics.add(new Long(sampleCount));
                    usageStatics.add(new Long(minIdleDuration));
                    usageStatics.add(new Long(maxIdleDuration));
                    usageStatics.add(new Long(aveIdleDuration));
                    usageStatics.add(new Long(weightedAveIdleTime));
                    usageStatics.add(new Long(currentIdleDuration));
                    usageStatics.add(new Long(initSampleCount));
                    usageStatics.add(new Long(currentLTEDuration));
                    mUsageStaticsMap.put(packageName, usageStatics);

                    // Time of first sighting; the next pass measures its delta from here.
                    Date newTime = new Date (System.currentTimeMillis());
                    mUsageLastTimeMap.put(packageName, newTime);
                }
            } else {
                //totalBytes <= 0
                if (mRxUsageSlidingWindowMap.containsKey(packageName)) {
                    // Untracks the app by removing it from the four per-package maps. The
                    // per-activity maxima and the expected-rate maps keep their entries.
                    String notifytxt = "updateUsage() mCurrentRat: " + mLastSwitchOperation
                          + ", App: " + packageName + " is remove from map";
                    log(notifytxt);
                    mRxUsageSlidingWindowMap.remove(packageName);
                    mTxUsageSlidingWindowMap.remove(packageName);
                    mUsageStaticsMap.remove(packageName);
                    mUsageLastTimeMap.remove(packageName);
                }
            }
        }
    }

    /**
     * Decides one switch from the recorded operation. From 5G it switches to 4G when every running
     * tracked app agrees, from 4G it returns to 5G when any running tracked app asks, and with no
     * record yet it switches to 4G. HashMap order decides which app ends a loop early.
     */
    public void updateRat() {
        String notifytxt = "updateRat() mCurrentRat: " + mLastSwitchOperation;
        log(notifytxt);

        List<Integer> mRunningAppListUid = mAppProvider.getAppRunningList();
        boolean keep4G = true;
        if (mLastSwitchOperation == SMART_OP_SWITCH_TO_5G) {
            //need check all apps to decide!
            for (Object pkName : mUsageStaticsMap.keySet()) {
                // A package that no longer resolves keeps uid 0 and is skipped unless uid 0 is in
                // the running list.
                int uid = 0;
                ApplicationInfo info = null;
                String packageName = (String)pkName;
                try {
                    info = mPkgMgr.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException nnfe) {}
                if (info != null) {
                    uid = info.uid;
                }
                if (!mRunningAppListUid.contains(uid)) {
                    String notifytxt2 = "updateRat() App: " + packageName + " is not running, skip check";
                    log(notifytxt2);
                    continue;
                }
                // For an app that does not return 4, getAppProperty runs a second time just below,
                // so its lookups and log repeat.
                if (getAppProperty(packageName, uid) == 4) {
                    String notifytxt2 = "updateRat() mCurrentRat: " + mLastSwitchOperation +
                            ", package: " + packageName + " need keep 5G, no check others App";
                    log(notifytxt2);
                    keep4G = false;
                    break;
                }
                // A prefer-5G app keeps 5G when the last element of its Rx window is above 0. That
                // element is the latest delta, or the first counter for an app not yet updated
                // while running.
                if (getAppProperty(packageName, uid) == 1) {
                    ArrayList RxUsageSlidingWindow = (ArrayList)mRxUsageSlidingWindowMap.get(packageName);
                    int index = RxUsageSlidingWindow.size();
                    Long AverageRx = (Long)RxUsageSlidingWindow.get(index-1);
                    if (AverageRx > 0) {
                        keep4G = false;
                        break;
                    }
                }

                // Reached only by the first running app that does not break above. force4G then
                // sets keep4G true even when earlier apps voted for 5G.
                if (force4G) {
                    log("updateRat() force 4G");
                    keep4G = true;
                    break;
                } else if (force5G) {
                    log("updateRat() force 5G");
                    keep4G = false;
                    break;
                }

                ArrayList usageStatics = (ArrayList)mUsageStaticsMap.get(packageName);

                long sampleCount = (long)usageStatics.get(0);
                long minIdleDuration = (long)usageStatics.get(1);
                long maxIdleDuration = (long)usageStatics.get(2);
                long aveIdleDuration = (long)usageStatics.get(3);
                long weightedAveIdleDuration = (long)usageStatics.get(4);
                long currentIdleDuration = (long)usageStatics.get(5);
                long aveSampleCount = (long)usageStatics.get(6);
                long currentLTEDuration = (long)usageStatics.get(7);
                boolean localKeep5G = true;
                long expectIdleDuration = minIdleDuration;
                String idleReason = "";

                // Only an app in an idle phase can vote for 4G; any other state votes to keep 5G.
                if (currentIdleDuration > 0) {
                    // idle time so far plus the switch throttling timer
                    long duration = currentIdleDuration + mSwitcher.getSwitchThrottlingTimer();
                    // In mode 0 the minimum stays Long.MAX_VALUE until a first idle period ends,
                    // so any idle period of at least 1000 ms votes for 4G.
                    if (getRatSwitchMode() != 0) {
                        if (getRatSwitchMode() == 1) {
                            expectIdleDuration = aveIdleDuration;
                        } else if (getRatSwitchMode() == 2) {
                            expectIdleDuration = weightedAveIdleDuration;
                        } else {
                            expectIdleDuration = minIdleDuration;
                        }
                    }
                    //check minIdleDuration
                    if (currentIdleDuration < 1000) {
                        localKeep5G = true;
                        idleReason = ", cannot switch 4G due not exceed minimum time";
                    } else {
                        //overall criteria need consider commited valuable time
                        if ((duration + getValuableDuration()) < expectIdleDuration) {
                            // Example with an expected idle of 10000, a margin of 2500 and a
                            // throttling timer of 500. Idle 4000 gives 4500 + 2500 = 7000 < 10000,
                            // which votes 4G. Idle 8000 gives 11000 > 10000 with 8500 <= 10000,
                            // which keeps 5G. Idle 10000 gives 10500 > 10000, which is overtime
                            // and votes 4G.
                            localKeep5G = false;
                            idleReason = ", can switch 4G";
                        } else if (((duration + getValuableDuration()) > expectIdleDuration)
                                && ((duration) <= expectIdleDuration)) {
                            localKeep5G = true;
                            idleReason = ", cannot switch 4G, not reach valuable time";
                        } else {
                            // Reached when duration plus the margin equals the target, which keeps
                            // 5G, or when duration is past the target, which votes 4G.
                            if (duration <= expectIdleDuration) {
                                localKeep5G = true;
                                idleReason = ", cannot switch 4G";
                            } else {
                                localKeep5G = false;
                                idleReason = ", can switch 4G, overtime";
                            }
                        }
                    }
                } else {
                    localKeep5G = true;
                    idleReason = ", keep 5G";
                }

                String appInfo = "updateRat() " + packageName
                        + ", Current_Idle_duration = " + currentIdleDuration
                        + ", Current_LTE_duration = " + currentLTEDuration
                        + ", Min_Idle_duration = " + minIdleDuration
                        + ", Max_Idle_duration = " + maxIdleDuration
                        + ", Ave_Idle_duration = " + aveIdleDuration
                        + ", Weighted_Ave_Idle_duration = " + weightedAveIdleDuration
                        + idleReason;
                log(appInfo);

                // A special request for one package overrides that package's idle verdict while it
                // lasts. mKeepRat 0 votes 4G and 1 votes 5G. After mKeepRatPkgDuration ms the request
                // is cleared to -1 and 0.
                if (mKeepRatPkg.equals(packageName)) {
                    Date nowTime = new Date (System.currentTimeMillis());
                    // mKeepRatStartTime must be set whenever mKeepRatPkg names a package, because
                    // it is read here.
                    long msec = (nowTime.getTime() - mKeepRatStartTime.getTime());
                    if (msec < mKeepRatPkgDuration) {
                        if (mKeepRat == 0) {
                            localKeep5G = false;
                            appInfo = "updateRat() " + packageName + " force 4G due to special request, need keep : "
                                + mKeepRatPkgDuration + ", already pass" + msec;
                            log(appInfo);
                        } else if (mKeepRat == 1) {
                            localKeep5G = true;
                            appInfo = "updateRat() " + packageName + " force 5G due to special request, need keep : "
                                    + mKeepRatPkgDuration + ", already pass" + msec;
                            log(appInfo);
                        }
                    } else {
                        appInfo = "updateRat() " + packageName + " special request timeout, reset";
                        log(appInfo);
                        // The package name stays set, so later passes reach this branch again and
                        // repeat the reset.
                        mKeepRat = -1;
                        mKeepRatPkgDuration = 0;
                    }
                }

                //final state: if one app required to keep 5G, then keep 5G
                keep4G = (keep4G && !localKeep5G);
                //update into map
                usageStatics.set(0, new Long(sampleCount));
                // Nothing in this loop changes the statistics, so these writes store the values
                // read above.
                usageStatics.set(1, new Long(minIdleDuration));
                usageStatics.set(2, new Long(maxIdleDuration));
                usageStatics.set(3, new Long(aveIdleDuration));
                usageStatics.set(4, new Long(weightedAveIdleDuration));
                usageStatics.set(5, new Long(currentIdleDuration));
                usageStatics.set(6, new Long(aveSampleCount));
                usageStatics.set(7, new Long(currentLTEDuration));
                mUsageStaticsMap.put(packageName, usageStatics);
            }
            // With no running tracked apps, keep4G stays true, so the result is a switch to 4G
            // once the hold has passed.
            Date nowTime = new Date (System.currentTimeMillis());
            long msec = nowTime.getTime() - mLastSwitchTime.getTime();
            if (msec < getKeepRatDuration()) {
                log("updateRat() final decision => cannot switch 4G due not exceed monitoring time");
            } else {
                if (keep4G) {
                    log("updateRat() final decision => switch 4G");
                    int mode = getUTMode();
                    if ((mode & 1) == 0) {
                        // enableSCGFailure is the 4G step here, and disableSCGFailure is the 5G
                        // step in the other branches.
                        mSwitcher.enableSCGFailure();
                    } else {
                        mLastSwitchTime = new Date (System.currentTimeMillis());
                    }
                    mLastSwitchOperation = SMART_OP_SWITCH_TO_4G;
                    mUtil.showToast("Switch to 4G");
                } else {
                    log("updateRat() final decision => keep 5G");
                }
            }
        } else if (mLastSwitchOperation == SMART_OP_SWITCH_TO_4G){
            //need check all apps to decide!
            boolean keep5G = false;
            // Same skipping and keep-5G check as the 5G branch. Here force4G clears any earlier
            // vote and force5G sets one.
            for (Object pkName : mUsageStaticsMap.keySet()) {
                int uid = 0;
                ApplicationInfo info = null;
                String packageName = (String)pkName;
                try {
                    info = mPkgMgr.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException nnfe) {}
                if (info != null) {
                    uid = info.uid;
                }
                if (!mRunningAppListUid.contains(uid)) {
                    String notifytxt2 = "updateRat() App: " + packageName + " is not running, skip check";
                    log(notifytxt2);
                    continue;
                }
                if (getAppProperty(packageName, uid) == 4) {
                    String notifytxt2 = "updateRat() mCurrentRat: " + mLastSwitchOperation +
                            ", package: " + packageName + " need keep 5G, no check others App";
                    log(notifytxt2);
                    keep5G = true;
                    break;
                }

                if (force4G) {
                    log("updateRat() force 4G");
                    keep5G = false;
                    break;
                } else if (force5G) {
                    keep5G = true;
                    break;
                }

                ArrayList usageStatics = (ArrayList)mUsageStaticsMap.get(packageName);
                long sampleCount = (long)usageStatics.get(0);
                long minIdleDuration = (long)usageStatics.get(1);
                long maxIdleDuration = (long)usageStatics.get(2);
                long aveIdleDuration = (long)usageStatics.get(3);
                long weightedAveIdleDuration = (long)usageStatics.get(4);
                long currentIdleDuration = (long)usageStatics.get(5);
                long aveSampleCount = (long)usageStatics.get(6);
                long currentLTEDuration = (long)usageStatics.get(7);
                boolean localKeep5G = false;

                String appInfo = "updateRat() " + packageName
                        + ", Current_Idle_duration = " + currentIdleDuration
                        + ", Current_LTE_duration = " + currentLTEDuration
                        + ", Min_Idle_duration = " + minIdleDuration
                        + ", Max_Idle_duration = " + maxIdleDuration
                        + ", Ave_Idle_duration = " + aveIdleDuration
                        + ", Weighted_Ave_Idle_duration = " + weightedAveIdleDuration;
                log(appInfo);

                if (mKeepRatPkg.equals(packageName)) {
                    Date nowTime = new Date (System.currentTimeMillis());
                    long msec = (nowTime.getTime() - mKeepRatStartTime.getTime());
                    if (msec < mKeepRatPkgDuration) {
                        // Only a 5G request matters while on 4G; an mKeepRat of 0 has no effect in
                        // this branch.
                        if (mKeepRat == 1) {
                            if (!keep5G) {
                                appInfo = "updateRat() " + packageName + " force 5G due to special request, need keep : "
                                    + mKeepRatPkgDuration + ", already pass" + msec;
                                log(appInfo);
                                localKeep5G = true;
                            }
                        }
                    } else {
                        appInfo = "updateRat() " + packageName + " special request timeout, reset";
                        log(appInfo);
                        mKeepRat = -1;
                        mKeepRatPkgDuration = 0;
                    }
                }

                // An app with neither an idle nor an LTE-band phase running asks to return to 5G,
                // and that includes an app that has gone above the LTE threshold.
                if ((currentIdleDuration <= 0) && (currentLTEDuration <= 0)) {
                    appInfo = "updateRat() " + packageName + " need back to 5G";
                    log(appInfo);
                    localKeep5G = true;
                } else {
                    appInfo = "updateRat() " + packageName + " no need back to 5G";
                    log(appInfo);
                }

                //final state: if one app required to keep 5G, then keep 5G
                keep5G = (keep5G || localKeep5G);
                //update into map
                usageStatics.set(0, new Long(sampleCount));
                usageStatics.set(1, new Long(minIdleDuration));
                usageStatics.set(2, new Long(maxIdleDuration));
                usageStatics.set(3, new Long(aveIdleDuration));
                usageStatics.set(4, new Long(weightedAveIdleDuration));
                usageStatics.set(5, new Long(currentIdleDuration));
                usageStatics.set(6, new Long(aveSampleCount));
                usageStatics.set(7, new Long(currentLTEDuration));
                mUsageStaticsMap.put(packageName, usageStatics);
            }
            // A single vote is enough here, the opposite of the 5G branch, where a single vote
            // blocks the switch.
            Date nowTime = new Date (System.currentTimeMillis());
            long msec = nowTime.getTime() - mLastSwitchTime.getTime();
            if (msec < getKeepRatDuration()) {
                log("updateRat() final decision => cannot switch 5G due not exceed monitoring time");
            } else {
                if (keep5G) {
                    log("updateRat() final decision => switch 5G");
                    int mode = getUTMode();
                    if ((mode & 1) == 0) {
                        mSwitcher.disableSCGFailure();
                    } else {
                        mLastSwitchTime = new Date (System.currentTimeMillis());
                    }
                    mLastSwitchOperation = SMART_OP_SWITCH_TO_5G;
                    mUtil.showToast("Switch to 5G");
                } else {
                    log("updateRat() final decision => keep 4G");
                }
            }
        } else if (mLastSwitchOperation == -1) {
            //first initialization
            log("updateRat() final decision => switch 4G (1st)");
            // The first decision switches to 4G without the keep-RAT check or any app check.
            int mode = getUTMode();
            if ((mode & 1) == 0) {
                mSwitcher.enableSCGFailure();
            } else {
                mLastSwitchTime = new Date (System.currentTimeMillis());
            }
            mLastSwitchOperation = SMART_OP_SWITCH_TO_4G;
            mUtil.showToast("Switch to 4G");
        }
    }

    /**
     * Registered with the app-status provider in the constructor; it holds the controller in
     * mOwner.
     */
    class appEventListener implements AppStatusProvider.appEventListener {
        appEventListener(SmartRatController owner) {
            log("appEventListener()");
            mOwner = owner;
        }

         @Override
        public void onAppActionUpdate(int action) {
         }

        @Override
        public void onViewShow(int uid, String pkg, int viewType) {
        }

        @Override
        public void onViewHide(int uid, String pkg, int viewType) {
        }

        @Override
        public void onDataLoading(String pkg, int uid, String url,
                               String callstack) {
        }

        @Override
        public void onDataDownloading(int uid, String pkg, long duration) {
        }

        @Override
        public void onActivitySwitching(String oldClientID, String newClientID) {
        }

        @Override
        public void onImeStatusUpdate(boolean visible) {
        }

        SmartRatController mOwner;
    }

    /**
     * Copies the non-null listeners first, so listeners added or removed during the call do not
     * affect it. The event code picks the log line.
     */
    private void notifyEvent(int event, String packageName,
                double appRxThroughPutAveTmp, double appTxThroughPutAveTmp,
                int ratType, String keepDuration, String packages) {
        List matchListener = new ArrayList();
        for (Object internalListener : mListeners) {
           if (internalListener != null) {
              matchListener.add(internalListener);
           }
        }

        if (event == NOTIFY_EVENT_ON_USAGE_CHANGE) {
            log("notifyEvent() matchListener = " + matchListener +
                    ", event = NOTIFY_EVENT_ON_USAGE_CHANGE");
            for (Object listener : matchListener) {

            }
        } else if (event == NOTIFY_EVENT_ON_IDLE) {
            log("notifyEvent() matchListener = " + matchListener +
                ", event = NOTIFY_EVENT_ON_IDLE");
            for (Object listener : matchListener) {

            }
        } else if (event == NOTIFY_EVENT_ON_WITHIN_LTE) {
            log("notifyEvent() matchListener = " + matchListener +
                ", event = NOTIFY_EVENT_ON_WITHIN_LTE");
            for (Object listener : matchListener) {

            }
        } else if (event == NOTIFY_EVENT_ON_OVER_LTE) {
            log("notifyEvent() matchListener = " + matchListener +
                ", event = NOTIFY_EVENT_ON_OVER_LTE");
            for (Object listener : matchListener) {

            }
        }
    }

    /**
     * Starts or stops the loop from the current conditions. A start posts the first pass after
     * 1000 ms when the RRC state just flipped, and after 30000 ms otherwise. A stop returns to 5G,
     * and is handed to the runnable while the keep-RAT hold has not passed.
     */
    public void updateRunningThread() {
        boolean isFakeSwitch = ((getUTMode() & 1) != 0);
        boolean isSettingOn = ((mUtil.isSmartRatSwitchEnable()) ||
                mUtil.isSmartScenPowerSavingEnable());
        boolean isSimExist = !(mUtil.isSimAbsentForAllSlot());
        log("updateRunningThread() isFakeSwitch : " + isFakeSwitch + ", isSettingOn : " + isSettingOn +
            ", isSimExist : " + isSimExist + ", mRrcConnected : " + mRrcConnected +
            ", mIsRrcChange : " + mIsRrcChange + ", mStarted : " + mStarted);
        // Parsed as (setting && rrc && sim) || fake, and the else-if below is its exact negation.
        if (isSettingOn && mRrcConnected && isSimExist || isFakeSwitch) {
            // A start request during a pending stop cancels the stop and keeps the already posted
            // loop running.
            if (mPendingForce5G) {
                mPendingForce5G = false;
                log("updateRunningThread() cancel stop mRunnable");
                return;
            } else if (!mStarted) {
                mStarted = true;
                log("updateRunningThread() start mRunnable");
                // Baselines move to now so traffic from before the start is not measured as one
                // delta.
                updateTimePerRunToNow();
                if (mIsRrcChange) {
                    mUsageHandler.postDelayed(mRunnable, 1000);
                } else {
                    mUsageHandler.postDelayed(mRunnable, 30000);
                }
            }
        } else if ((!(isSettingOn && mRrcConnected && isSimExist)) && !isFakeSwitch) {
            if (mStarted) {
                Date nowTime = new Date (System.currentTimeMillis());
                long msec = nowTime.getTime() - mLastSwitchTime.getTime();
                // wait until the keep-RAT duration has passed before switching back to 5G
                if (msec < getKeepRatDuration()) {
                    log("updateRunningThread() cannot switch 5G due not exceed monitoring time");
                    // The runnable keeps running and finishes the stop once the hold has passed.
                    mPendingForce5G = true;
                } else {
                    mStarted = false;
                    log("updateRunningThread() stop mRunnable");
                    updateTimePerRunToNow();
                    if (mUtil.isDeviceSupport5G() && mLastSwitchOperation != SMART_OP_SWITCH_TO_5G) {
                        if (!isFakeSwitch) {
                            mSwitcher.disableSCGFailure();
                        } else {
                            mLastSwitchTime = new Date (System.currentTimeMillis());
                        }
                        mLastSwitchOperation = SMART_OP_SWITCH_TO_5G;
                        mUtil.showToast("Switch to 5G");
                        // feature: disable RAT switch based on NW state timer start
                        mDuringWaitingNwReady = true;
                        mStartWaitingNwReadyTime = new Date(System.currentTimeMillis());
                        // feature: disable RAT switch based on NW state timer end
                    }
                    // Removes the queued pass so the loop stops now rather than after one more
                    // run.
                    mUsageHandler.removeCallbacks(mRunnable);
                }
            }
        }
    }
}
