/*
 * Tracks which app and activity are in the foreground, along with in-app view, loading, download
 * and input events that arrive as local broadcasts, and passes each one on to registered
 * appEventListener callbacks. getInstance creates a single instance, whose constructor registers
 * AppEventBroadcastReceiver with LocalBroadcastManager. The receiver parses the intent extras and
 * calls the update methods, which record state and notify every listener. Web loading events are
 * paired into start/finish windows by a one-shot Handler timer, whose fields are shared by
 * updateLoadingStatus, mRunnable and the receiver. Separately, isGameApp classifies packages from
 * manifest flags, metadata keys and component names and caches each answer.
 */
package com.mediatek.smartratswitch.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.telephony.Rlog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only getInstance is synchronized; apart from mListeners, every field is a plain, unlocked field
 * or HashMap.
 */
public class AppStatusProvider {

    /**
     * Set once by getInstance and never cleared, so the first instance and its receiver
     * registration stay for as long as the class is loaded.
     */
    private static AppStatusProvider sInstance;
    private Context mContext;

    private static final String TAG = "AppStatusProvider";

    /**
     * Maps keyed by package name with Integer values. mDontCareApps and mStoreApps are filled once
     * in the constructor and only their keys are checked. mWhiteListApplications holds values set
     * by callers. mGameApps caches isGameApp verdicts as 1 or 0.
     */
    private Map mDontCareApps;
    private Map mStoreApps;
    private Map mWhiteListApplications;
    private Map mGameApps;
    private Map mNetworkApps;
    private Map mCodecUserMap;
    private int mUnknownCodecUser;
    private Map mCodecFpsMap;
    private Map mCodecResolutionMap;
    private Map mCodecFrameErrRateMap;
    private Map mCodecFrameBitRateMap;
    private Map mCodecBufferEmptyMap;

    private PackageManager mPkgMgr;
    private ActivityManager mAppMgr;
    private AppCategoryFetcher mAppCategoryFetcher;

    private SocketStatusProvider mSktStatusProvider;

    /**
     * Previous and current foreground package and activity, as given by the last app-switch
     * broadcast. They start as empty strings, but a later broadcast with missing extras can set
     * them to null.
     */
    private String mLastApp;
    private String mLastActivity;
    private String mCurrentApp;
    private String mCurrentActivity;
    private boolean mIsInputMethodStart;
    private boolean mIsFullScreen;
    private boolean mIsForceLandscape;
    /**
     * Pending one-shot timer state shared with mRunnable and the broadcast receiver. mTimerEvent 1
     * means a finish is owed for token mTimerToken and uid mTimerUid, and mDuringTimerEvent marks
     * that a window is open.
     */
    int mTimerEvent;
    boolean mDuringTimerEvent;
    String mTimerToken;
    int mTimerUid;
    private AppEventBroadcastReceiver mAppEvtReceiver;
    /**
     * Drives the one-shot loading windows; mRunnable is posted to it with 50, 400 or 5000 ms
     * delays depending on the event that opened the window.
     */
    final Handler mTimerHandler;

    private InformationUtil mUtil;

    /**
     * Bit 0x01 is set while the payment entry activity checked in updateActivityStatus is in
     * front, and duringLowLatencyApp reads it; no other bit is changed here.
     */
    private int mAppEventStatus; // join multiple input event results

    /**
     * Backed by a ConcurrentHashMap, so a listener can be added while a notification loop iterates
     * without a ConcurrentModificationException; the order in which listeners are called is not
     * defined.
     */
    protected final Set<appEventListener> mListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<appEventListener, Boolean>(8, 0.9f, 1));

    /**
     * The maps, strings and timer are set up before the receiver is registered; mUtil, which
     * isGameApp reads, is assigned only after registration.
     */
    private AppStatusProvider(Context context) {
        mContext = context;

        mDontCareApps = new HashMap();
        mStoreApps = new HashMap();
        mWhiteListApplications = new HashMap();
        mGameApps = new HashMap();
        mNetworkApps = new HashMap();

        mCodecUserMap = new HashMap();
        mUnknownCodecUser = 0;

        mCodecFpsMap = new HashMap();
        mCodecResolutionMap = new HashMap();
        mCodecFrameErrRateMap = new HashMap();
        mCodecFrameBitRateMap = new HashMap();
        mCodecBufferEmptyMap = new HashMap();

        mPkgMgr = mContext.getPackageManager();
        mAppMgr = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        mAppCategoryFetcher = new AppCategoryFetcher(mContext);

        mSktStatusProvider = SocketStatusProvider.getInstance(context);

        mLastApp = "";
        mLastActivity = "";
        mCurrentApp = "";
        mCurrentActivity = "";
        mIsInputMethodStart = false;
        mIsFullScreen = false;
        mIsForceLandscape = false;
        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // thread that first calls getInstance must have one.
        mTimerHandler = new Handler();
        mAppEventStatus = 0;

        initDontCareApp();
        initStoreApp();
        // The same instance is passed as both provider and owner, so both fields of the receiver
        // point to this object.
        mAppEvtReceiver = new AppEventBroadcastReceiver(this, this);
        // Only the nine actions added below reach onReceive; an action has an effect only if it is
        // both added here and handled there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mediatek.sss.ACTION_APP_SWITCH");
        filter.addAction("com.mediatek.sss.ACTION_APP_VIEW_CHANGED");
        filter.addAction("com.mediatek.sss.ACTION_INPUT_CHANGED");
        filter.addAction("com.mediatek.sss.ACTION_APP_LOAD");
        filter.addAction("com.mediatek.sss.ACTION_APP_DOWNLOAD");
        filter.addAction("com.mediatek.sss.ACTION_GET_CONTENT");
        filter.addAction("com.mediatek.sss.ACTION_APP_SHARE_FILE");
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETED");
        // Registered with LocalBroadcastManager, so it only receives intents sent through the same
        // in-process manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mAppEvtReceiver, filter);
        mUtil = InformationUtil.getInstance(mContext);
    }

    /**
     * Synchronized so that concurrent first calls create just one instance; the context from the
     * first call is the one kept, and later context arguments are not used.
     */
    public static synchronized AppStatusProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppStatusProvider(context);
            Rlog.d(TAG, "getInstance(context) new sInstance = " + sInstance);
        } else {
            Rlog.d(TAG, "getInstance(context) called multiple times sInstance = "
                    + sInstance);
        }

        return sInstance;
    }

    /**
     * Keys are exact package names matched with containsKey; the "com.mediatek" entry matches only
     * that exact string, not packages under that prefix. The stored value 1 is never read.
     */
    private void initDontCareApp() {
        mDontCareApps.put(new String("com.mediatek.ppl"), new Integer(1));
        mDontCareApps.put(new String("com.mediatek.autobootcontroller"),
                new Integer(1));
        mDontCareApps
                .put(new String("com.android.dynsystem"), new Integer(1));
        mDontCareApps.put(new String("com.mediatek.simprocessor"), new Integer(
                1));
        mDontCareApps.put(new String("com.android.providers.settings"), new Integer(
                1));
        mDontCareApps.put(new String("com.mediatek.batterywarning"), new Integer(
                1));
        mDontCareApps.put(new String("com.mediatek"), new Integer(1));
        mDontCareApps.put(new String("com.mediatek.atci.service"), new Integer(
                1));
        mDontCareApps.put(new String("com.mediatek.thermalmanager"), new Integer(
                1));
        mDontCareApps
                .put(new String("com.android.settings"), new Integer(1));
        mDontCareApps
                .put(new String("com.mediatek.mdmconfig"), new Integer(1));
        mDontCareApps.put(new String("com.android.wallpaperbackup"), new Integer(
                1));
        mDontCareApps
                .put(new String("com.android.deskclock"), new Integer(1));
        mDontCareApps.put(new String("com.mediatek.dataprotection"), new Integer(
                1));
    }

    /**
     * Fixed table of app-store package names for isStoreApp; as with mDontCareApps, only
     * membership matters.
     */
    private void initStoreApp() {
        mStoreApps.put(new String("com.android.vending"), new Integer(1));
        mStoreApps.put(new String("com.tencent.android.qqdownloader"), new Integer(
                1));
        mStoreApps.put(new String("com.xiaomi.market"), new Integer(1));
        mStoreApps.put(new String("com.huawei.appmarket"), new Integer(1));
        mStoreApps.put(new String("com.oppo.market"), new Integer(1));
        mStoreApps.put(new String("zte.com.market"), new Integer(1));
        mStoreApps
                .put(new String("com.lenovo.leos.appstore"), new Integer(1));
        mStoreApps
                .put(new String("com.hiapk.marketpho"), new Integer(1));
        mStoreApps.put(new String("com.yingyonghui.market"), new Integer(1));
        mStoreApps.put(new String("com.mappn.gfan"), new Integer(1));
        mStoreApps.put(new String("cn.goapk.market"), new Integer(1));
        mStoreApps.put(new String("com.yulong.android.coolmart"), new Integer(
                1));
        mStoreApps.put(new String("com.coolapk.market"), new Integer(1));
        mStoreApps.put(new String("com.wandoujia.phoenix2"), new Integer(1));
        mStoreApps.put(new String("com.baidu.appsearch"), new Integer(1));
        mStoreApps.put(new String("com.qihoo.appstore"), new Integer(1));
    }

    /**
     * Exact, case-sensitive lookup; a null pkgName returns false because HashMap allows a null
     * key.
     */
    public boolean isDontCareApp(String pkgName) {
        if (mDontCareApps.containsKey(pkgName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same exact-match rule as isDontCareApp, applied to the store table.
     */
    public boolean isStoreApp(String pkgName) {
        if (mStoreApps.containsKey(pkgName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps each running process to its uid, so the list can hold one uid several times when an app
     * runs several processes. Returns null, not an empty list, when ActivityManager gives no
     * process list.
     */
    public List getAppRunningList() {
        List runningAppList = mAppMgr.getRunningAppProcesses();
        if (runningAppList != null) {
            List uidList = new ArrayList();
            Iterator appIterator = runningAppList.iterator();
            while (appIterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) appIterator
                        .next();
                uidList.add(new Integer(info.uid));
            }
            return uidList;
        } else {
            return null;
        }
    }

    /**
     * Both branches store the value; they differ only in that overwriting an existing entry is
     * logged. Entries are never removed.
     */
    public void setCustAppProperty(String pkgName, int value) {
        if (mWhiteListApplications.containsKey(pkgName)) {
            // need to update the cache
            log("setCustAppProperty() update value as " + value);
            mWhiteListApplications.put(pkgName, new Integer(value));
        } else {
            // add new value for this application
            mWhiteListApplications.put(pkgName, new Integer(value));
        }

    }

    /**
     * Returns 0 for a package that was never set, so a stored 0 and a missing entry read the same.
     * Example: after setCustAppProperty("p", 5) this returns 5 for "p" and 0 for "q".
     */
    public int getCustAppProperty(String pkgName) {
        int customValue = 0;

        if (mWhiteListApplications.containsKey(pkgName)) {
            // get the value from caller
            customValue = ((Integer) mWhiteListApplications.get(pkgName))
                    .intValue();
        }

        return customValue;
    }

    /**
     * Computes a verdict once per pkgName and caches it in mGameApps as 1 or 0; later calls return
     * the cached value even if the foreground activity has changed. The uid is used only in log
     * text. On a cache miss pkgName must be non-null, because the name checks call contains on it.
     */
    public boolean isGameApp(String pkgName, int uid) {
        // A positive value of this system property turns on most of the logging below; it does not
        // change the result.
        int appDebug = mUtil.getSystemPropertiesInt("persist.vendor.sss.app_category_debug", 0);

        // If there is no information
        if (!mGameApps.containsKey(pkgName)) {
            boolean isGame, isGame2, isGameApp1, isGameApp2, isGameApp3, isGameApp4, isGameApp5,
                isGameApp6, isGameApp7, isGameApp8, isGameApp9, isGameApp10, isGame3, isGame4,
                isGameActivity1, isGameActivity2, isGameActivity3,
                isGameActivity4, isGameActivity5, isGameService1;
            ApplicationInfo ainfo = null;
            PackageInfo pinfo = null;

            isGameApp1 = isGameApp2 = isGameApp3 = isGameApp4 = isGameApp5 = isGameApp6
                    = isGameApp7 = isGameApp8 = isGameApp9 = isGameApp10 = false;
            isGameActivity1 = isGameActivity2 = isGameActivity3 = isGameActivity4 = isGameActivity5
                    = isGameService1 = false;
            // A missing package leaves ainfo null, which makes both flag-based checks false
            // instead of throwing.
            try {
                ainfo = mPkgMgr.getApplicationInfo(pkgName, 0);
            } catch (NameNotFoundException e) {
            }
            isGame = (ainfo != null) && ((ainfo.flags & ApplicationInfo.FLAG_IS_GAME) ==
                    ApplicationInfo.FLAG_IS_GAME);
            isGame2 = (ainfo != null) && (ainfo.category == ApplicationInfo.CATEGORY_GAME);
            // Package-name checks: a name containing "game" or "Game", or containing the fixed
            // prefix on the next line, counts as a game with no other evidence.
            isGame3 = (pkgName.contains("game") || pkgName.contains("Game"));
            isGame4 = (pkgName.contains("com.tencent.tmgp"));

            // Collects the class names of every activity and receiver on the device that answers
            // this custom action, from any package. Later, a foreground activity of pkgName with
            // an equal class name sets isGameActivity2.
            Intent checkIntent = new Intent();
            checkIntent.setAction("android.intent.action.CHINAMOBILE_OMS_GAME");
            List<String> nameList = new ArrayList<String>();
            List<ResolveInfo> activities = mPkgMgr.queryIntentActivities(checkIntent,
                    PackageManager.GET_INTENT_FILTERS);
            if (appDebug > 0) {
                log("isGameApp() get CHINAMOBILE_OMS_GAME ResolveInfo" +
                        " for activity => " + activities);
            }

            for (ResolveInfo activity : activities) {
                if (appDebug > 0) {
                  log("isGameApp() CHINAMOBILE_OMS_GAME activities => " + activity);
                }
                ActivityInfo info = activity.activityInfo;
                if (info != null) {
                    if (appDebug > 0) {
                      log("isGameApp() CHINAMOBILE_OMS_GAME name   = " + info.name);
                    }
                    nameList.add(info.name);
                }
            }
            activities = mPkgMgr.queryBroadcastReceivers(checkIntent,
                    PackageManager.GET_INTENT_FILTERS);
            if (appDebug > 0) {
              log("isGameApp() get CHINAMOBILE_OMS_GAME ResolveInfo fro receiver => "
                  + activities);
            }
            for (ResolveInfo activity : activities) {
                log("isGameApp() CHINAMOBILE_OMS_GAME activities => " + activity);
                ActivityInfo info = activity.activityInfo;
                if (info != null) {
                    log("isGameApp() CHINAMOBILE_OMS_GAME name  = " + info.name);
                    nameList.add(info.name);
                }
            }

            // Asks for GET_META_DATA so that the application's metaData bundle is filled in; each
            // key test below sets its own flag, and the flags are combined at the end.
            try {
                // Check application name first
                ApplicationInfo info = mPkgMgr.getApplicationInfo(pkgName,
                        PackageManager.GET_META_DATA);
                if (info != null) {
                    isGameApp1 = (info.name != null)
                            && (info.name.contains("game") || info.name
                                    .contains("Game"));
                    if (info.metaData == null) {
                        if (appDebug > 0) {
                          log("isGameApp() getApplicationInfo metaData = null");
                        }
                    } else {
                        isGameApp2 = info.metaData
                                .containsKey("com.google.android.gms.games.APP_ID");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey com.google.android.gms.games.APP_ID = "
                            + isGameApp2);
                        }
                        isGameApp3 = info.metaData.containsKey("unity.build-id");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey unity.build-id = " + isGameApp3);
                        }
                        isGameApp4 = info.metaData.containsKey("GCloud.GCloud.GameId");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey GCloud.GCloud.GameId = " + isGameApp4);
                        }

                        // Any metadata key that contains this marker anywhere in its name sets
                        // isGameApp5, so partial matches count.
                        Iterator it = info.metaData.keySet().iterator();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            if ((key != null) && (key.contains("com.epicgames.ue4"))) {
                                isGameApp5 = true;
                            }
                        }

                        // A native library name declared in metadata counts if it equals one of
                        // the listed names or contains "cocos2d". For example, "cocos2dcpp" passes
                        // through the contains test, while a name without that text fails both
                        // tests.
                        String libName = info.metaData.getString("android.app.lib_name");
                        if (appDebug > 0) {
                          log("isGameApp() android.app.lib_name = " + libName);
                        }
                        if (libName != null) {
                            isGameApp6 = (libName.equals("cocos2dlua")
                                || libName.equals("cocos2dx")
                                || libName.equals("cocos2djs")
                                || libName.equals("cocoscodeide")
                                || libName.equals("game"));
                            isGameApp6 |= libName.contains("cocos2d");
                        } else {
                            isGameApp6 = false;
                        }

                        isGameApp7 = info.metaData.containsKey("YSDK_AUTH_KEY");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey YSDK_AUTH_KEY = " + isGameApp7);
                        }
                        isGameApp8 = info.metaData.containsKey("YSDK_AUTH_KEY_VERSION");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey YSDK_AUTH_KEY_VERSION = " + isGameApp8);
                        }
                        // The variables are reused: isGameApp8 first holds the second key test,
                        // which is folded into isGameApp7 here, and is then overwritten with the
                        // gameId test. isGameApp9 and isGameApp10 are paired the same way below.
                        isGameApp7 = isGameApp7 || isGameApp8;

                        isGameApp8 = info.metaData.containsKey("gameId");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey gameId = " + isGameApp8);
                        }
                        isGameApp9 = info.metaData.containsKey("QQGameHallMark");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey QQGameHallMark = " + isGameApp9);
                        }
                        isGameApp10 = info.metaData.containsKey("QQGameHallAuthorVer");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey QQGameHallMark = " + isGameApp10);
                        }
                        isGameApp9 = isGameApp9 || isGameApp10;

                        // From here on, isGameApp10 no longer holds the author-version key; it
                        // becomes true if either EGAME key is present.
                        isGameApp10 = info.metaData.containsKey("EGAME_CHANNEL");
                        if (appDebug > 0) {
                            log("isGameApp() containsKey EGAME_CHANNEL = " + isGameApp10);
                        }
                        boolean isEgameAlipay = info.metaData.containsKey("EGAME_ALIPAY");
                        if (appDebug > 0) {
                          log("isGameApp() containsKey EGAME_ALIPAY = " + isEgameAlipay);
                        }
                        isGameApp10 |= isEgameAlipay;

                    }

                }
            } catch (NameNotFoundException e) {
            }

            // Loads the package's activities but examines only the one whose name equals
            // mCurrentActivity. This evidence therefore depends on what is in front at the first,
            // uncached call.
            try {
                // Second, check activity possible games
                pinfo = mPkgMgr.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                // The activities array can be null for a package that declares no activities,
                // hence the guard.
                if (pinfo.activities != null) {
                    ActivityInfo[] list = pinfo.activities;
                    int len = list.length;
                    for (int i = 0; i < len; i++) {
                        ActivityInfo activity = list[i];
                        if (activity != null) {
                            // only the foreground activity is checked
                            if (!Objects.equals(activity.name, mCurrentActivity)) {
                                if (appDebug > 0) {
                                    log("isGameApp() not active activity, skip check");
                                }
                                continue;
                            }
                            if (activity.name != null) {
                                if (appDebug > 0) {
                                    log("isGameApp() containsKey activity name = "
                                    + activity.name
                                    + ", "
                                    + activity.name.contains("game")
                                    + "/"
                                    + activity.name.contains("Game")
                                    + "/"
                                    + activity.name.contains("UnityPlayer")
                                    + "/"
                                    + activity.name.contains("unityplayer")
                                    + "/"
                                    + activity.name.contains("com.tencent.midas")
                                    + "/" + activity.name.contains("cocos2d"));
                                 }
                                // A substring hit on any listed marker in the class name sets
                                // isGameActivity1; for example, a class ending in
                                // "UnityPlayerActivity" matches "UnityPlayer". Using |= keeps the
                                // flag true once it is set.
                                isGameActivity1 |= (activity.name.contains("game")
                                        || activity.name.contains("Game")
                                        || activity.name.contains("UnityPlayer")
                                        || activity.name.contains("unityplayer")
                                        || activity.name.contains("com.tencent.midas")
                                        || activity.name.contains("cocos2d"));

                                // Compares the foreground activity's class name with nameList from
                                // the intent queries above; an equal name sets isGameActivity2 no
                                // matter which package declared the matching component.
                                Iterator<String> it = nameList.iterator();
                                while (it.hasNext()) {
                                    String key = (String) it.next();
                                    if (key.equals(activity.name)) {
                                        if (appDebug > 0) {
                                            log("isGameApp() activity name equal " + key);
                                        }
                                        isGameActivity2 = true;
                                    }
                                }
                            }

                            // This key loop only logs; the decisions come from the containsKey
                            // tests after it.
                            if (activity.metaData != null) {
                                Iterator it = activity.metaData.keySet().iterator();
                                while (it.hasNext()) {
                                    String key = (String) it.next();
                                    if (activity.name != null) {
                                        if (appDebug > 0) {
                                            log("isGameApp() name = " + activity.name + ", key = " + key
                                                    + ", value = " + activity.metaData.get(key)
                                                    + ", value2 = " + activity.metaData.getString(key));
                                        }
                                    } else {
                                        if (appDebug > 0) {
                                            log("isGameApp() key = " + key + ", value = "
                                                    + activity.metaData.get(key)
                                                    + ", value2 = "
                                                    + activity.metaData.getString(key));
                                        }
                                    }
                                }
                                // Any of the three player keys in the activity's own metadata sets
                                // isGameActivity3; the activity-level Games and GCloud keys set
                                // isGameActivity4 and isGameActivity5.
                                boolean isUnityplayer1 = activity.metaData
                                        .containsKey("unityplayer.SkipPermissionsDialog");
                                boolean isUnityplayer2 = activity.metaData
                                        .containsKey("unityplayer.ForwardNativeEventsToDalvik");
                                boolean isUnityplayer3 = activity.metaData
                                        .containsKey("unityplayer.UnityActivity");
                                if (appDebug > 0) {
                                    log("isGameApp() containsKey containsKey unityplayer = "
                                            + isUnityplayer1 + "/" + isUnityplayer2 + "/" + isUnityplayer3);
                                }
                                isGameActivity3 |= (isUnityplayer1 || isUnityplayer2 || isUnityplayer3);

                                boolean hasGamesAppId = activity.metaData
                                        .containsKey("com.google.android.gms.games.APP_ID");
                                if (appDebug > 0) {
                                    log("isGameApp() com.google.android.gms.games.APP_ID = "
                                      + hasGamesAppId);
                                }
                                isGameActivity4 |= hasGamesAppId;
                                boolean hasGCloudGameId = activity
                                        .metaData.containsKey("GCloud.GCloud.GameId");
                                if (appDebug > 0) {
                                    log("isGameApp() GCloud.GCloud.GameId = " + hasGCloudGameId);
                                }
                                isGameActivity5 |= hasGCloudGameId;
                            } else {
                                if (appDebug > 0) {
                                    log("isGameApp() getActivityInfo metaData = null");
                                }
                            }
                        }
                    }
                }
            } catch (NameNotFoundException e) {
            }

            // Scans every declared service of the package, not only a foreground one, and records
            // in isGameService1 whether any service class name contains "game" or "Game".
            try {
                // Third, check service possible games
                pinfo = mPkgMgr.getPackageInfo(pkgName, PackageManager.GET_SERVICES);
                if (pinfo.services != null) {
                    ServiceInfo[] list = pinfo.services;
                    for (ServiceInfo service : list) {
                        if ((service != null) && (service.name != null)) {
                            if (appDebug > 0) {
                              log("isGameApp() containsKey service name = " + service.name +
                                      ", " + service.name.contains("game") + "/"
                                      + service.name.contains("Game"));
                            }
                            isGameService1 |= (service.name.contains("game")
                              || service.name.contains("Game"));
                        }
                    }
                }
            } catch (NameNotFoundException e) {
            }

            if (appDebug > 0) {
                log("isGameApp() package_name : " + pkgName
                        + ", ApplicationInfo.category : " + (ainfo != null ? ainfo.category : -1)
                        + ", isGame : " + isGame + ", isGame2 : " + isGame2 + ", isGame3 : " + isGame3
                        + ", isGame4 : " + isGame4
                        + ", isGameApp1 : " + isGameApp1
                        + ", isGameApp2 : " + isGameApp2
                        + ", isGameApp3 : " + isGameApp3
                        + ", isGameApp4 : " + isGameApp4
                        + ", isGameApp5 : " + isGameApp5
                        + ", isGameApp6 : " + isGameApp6
                        + ", isGameApp7 : " + isGameApp7
                        + ", isGameApp8 : " + isGameApp8
                        + ", isGameApp9 : " + isGameApp9
                        + ", isGameApp10 : " + isGameApp10
                        + ", isGameActivity1 : " + isGameActivity1
                        + ", isGameActivity2 : " + isGameActivity2
                        + ", isGameActivity3 : " + isGameActivity3
                        + ", isGameActivity4 : " + isGameActivity4
                        + ", isGameActivity5 : " + isGameActivity5
                        + ", isGameService1 : " + isGameService1
                        + ", UID : " + uid);
            }

            // One true flag from this list is enough. The verdict is stored before returning, so
            // the next call for pkgName takes the cache branch. Example: a package whose only sign
            // is the "unity.build-id" metadata key gets isGameApp3 true, caches 1 and returns
            // true.
            if (isGame || isGame2 || isGame3 || isGame4
                    || isGameApp1 || isGameApp2 || isGameApp3
                    || isGameApp4 || isGameApp5 || isGameApp6
                    || isGameApp7 || isGameApp8 || isGameApp9 || isGameApp10
                    || isGameActivity1 || isGameActivity2 || isGameActivity3
                    || isGameActivity4 || isGameActivity5) {
                mGameApps.put(pkgName, new Integer(1));
                return true;
            } else {
                mGameApps.put(pkgName, new Integer(0));
                return false;
            }
        } else {
            // Direct get game information from cache
            int cacheApp = ((Integer) mGameApps.get(pkgName)).intValue();
            // containsKey has already confirmed an entry, and only 1 or 0 is ever stored, so any
            // value other than 1 means "not a game".
            if (cacheApp == 1) {
                if (appDebug > 0) {
                    log("isGameApp() package_name : " + pkgName
                            + " is game from cache, UID : " + uid);
                }
                return true;
            } else {
                if (appDebug > 0) {
                    log("isGameApp() package_name : " + pkgName
                            + " isn't game from cache, UID : " + uid);
                }
                return false;
            }
        }
    }

    public String getCurrentApp() {
        return mCurrentApp;
    }

    public String getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * True while bit 0x01 of mAppEventStatus is set; for example, a status of 0x03 gives 0x03 &
     * 0x01 = 1, which is above 0, so the result is true.
     */
    public boolean duringLowLatencyApp() {
        return ((mAppEventStatus & 0x01) > 0);
    }

    /**
     * Stores the flag and forwards it to every listener; a repeated value is forwarded again,
     * since there is no change check.
     */
    public void updateInputStatus(boolean isOn) {
        log("updateInputStatus() isOn : " + isOn);
        mIsInputMethodStart = isOn;

        for (appEventListener listener : mListeners) {
            listener.onImeStatusUpdate(mIsInputMethodStart);
        }
    }

    /**
     * Overwrites all four fields from the broadcast extras, then updates bit 0x01. The bit is set
     * only when entering the payment entry activity and cleared only when leaving it. For example,
     * a status of 0x03 on leaving gives 0x03 & 0xFFFFFFFE = 0x02, and a switch between two other
     * activities leaves the bit unchanged.
     */
    public void updateActivityStatus(String bfApp, String bfActivity,
            String afApp, String afActivity) {
        mLastApp = bfApp;
        mLastActivity = bfActivity;
        mCurrentApp = afApp;
        mCurrentActivity = afActivity;
        log("updateActivity() before App : " + mLastApp + ",before Activity : "
                + mLastActivity + ", after App : " + mCurrentApp
                + ",after Activity : " + mCurrentActivity);

        // Handle special application here
        if (!("wxapi.WXPayEntryActivity".equals(mLastActivity))
                && ("wxapi.WXPayEntryActivity".equals(mCurrentActivity))) {
            // WeChat payment start
            mAppEventStatus = mAppEventStatus | 0x01;
        } else if (("wxapi.WXPayEntryActivity".equals(mLastActivity))
                && (!"wxapi.WXPayEntryActivity".equals(mCurrentActivity))) {
            // WeChat payment end
            mAppEventStatus = mAppEventStatus & 0xFFFFFFFE;
        }

        // Listeners run after the bit update, so a listener that calls duringLowLatencyApp already
        // sees the state for this switch.
        for (appEventListener listener : mListeners) {
            listener.onActivitySwitching(mCurrentApp, mCurrentActivity);
        }
    }

    /**
     * Sends one view event to each listener, choosing onViewShow or onViewHide from isShown.
     * viewId is the code chosen by the receiver: 0 for list, 1 for web, 2 for surface and 3 for
     * scroll.
     */
    public void updateViewStatus(boolean isShown, int viewId, String token, int uId) {
        if (isShown) {
            log("updateViewStatus() View : " + viewId + " show, token : " + token);
            for (appEventListener listener : mListeners) {
                listener.onViewShow(viewId, token, uId);
            }
        } else {
            log("updateViewStatus() View : " + viewId + " hide, token : " + token);
            for (appEventListener listener : mListeners) {
                listener.onViewHide(viewId, token, uId);
            }
        }
    }

    /**
     * Type 1 with "One_Shot_Start" opens or extends a 50 ms one-shot window; every other type and
     * method pair goes straight to the listeners. method is dereferenced only when type is 1, so
     * other types accept a null method.
     */
    public void updateLoadingStatus(int type, String method, String token, int uId) {
        log("updateLoadingStatus() type : " + type + ", method : " + method
                + ",token : " + token + ", UID : " + uId);
        // Resolved once per call and passed to every listener; for a uid with no known package
        // this can be null.
        String packageName = mPkgMgr.getNameForUid(uId);
        if ((type == 1) && (method.equals("One_Shot_Start"))) {
            // An open window is extended rather than reopened: the pending mRunnable is removed
            // and posted again 50 ms later, listeners are not told about the repeated start, and
            // the first start's token and uid are kept. Example: starts at 0 ms and 30 ms give a
            // single finish at about 80 ms.
            if (mDuringTimerEvent) {
                log("updateLoadingStatus() : One_Shot_Start");
                mTimerHandler.removeCallbacks(mRunnable);
                mTimerHandler.postDelayed(mRunnable, 50);
            } else {
                for (appEventListener listener : mListeners) {
                    listener.onDataLoading(packageName, type, method, token);
                }
                // Timer state is set after the listeners run. mRunnable reads mTimerToken and
                // mTimerUid when it fires.
                mTimerEvent = 1;
                mTimerToken = token;
                mTimerUid = uId;
                mDuringTimerEvent = true;
                // When it fires, mRunnable reports "One_Shot_Finish", which takes the else branch
                // of this method and reaches listeners as an ordinary loading event.
                mTimerHandler.postDelayed(mRunnable, 50);
            }
        } else {
            for (appEventListener listener : mListeners) {
                listener.onDataLoading(packageName, type, method, token);
            }
        }
    }

    /**
     * Forwards the event unchanged to every listener. The receiver uses type 1 for web downloads
     * and type 2 for download-manager events, and passes id -1 for the completion actions.
     */
    public void updateDownloadingStatus(int type, String method, long id) {
        log("updateDownloadingStatus() type : " + type + ", method : "
                + method + ", ID : " + id);
        for (appEventListener listener : mListeners) {
            listener.onDataDownloading(type, method, id);
        }
    }

    /**
     * Duplicates are ignored. This class only ever adds to the set, so a registered listener stays
     * for the provider's lifetime.
     */
    public void addListener(appEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    final void log(String info) {
        Rlog.d("AppStatusProvider", info);
    }

    /**
     * Forwards an app action code to every listener; onReceive maps content requests to 1 and file
     * sharing to 2.
     */
    final void notifyAppActionEvent(int type) {
        log("notifyAppActionEvent()");
        for (appEventListener listener : mListeners) {
            listener.onAppActionUpdate(type);
        }
    }

    /**
     * Closes a window opened by updateLoadingStatus or the receiver. The mTimerEvent check makes a
     * run do nothing once the window has already been closed, for example by the receiver's own
     * Finish.
     */
    final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimerEvent == 1) {
                log(
                        "run() : APP_DATA_LOADING_TYPE_WEB, mTimerToken : "
                                + mTimerToken + ", mTimerUid : " + mTimerUid);
                mTimerEvent = 0;
                updateLoadingStatus
                        (1, "One_Shot_Finish",
                                mTimerToken, mTimerUid);
                // The flag is cleared only after the finish call returns, so listeners still see
                // an open window while they handle the finish.
                mDuringTimerEvent = false;
            }
        }
    };

    /**
     * Callbacks run synchronously on the thread that called the update method. Whatever the
     * parameter names say, the middle argument of onViewShow and onViewHide is the window token,
     * and the last argument of onDataLoading is the loading token.
     */
    public interface appEventListener {

        public void onImeStatusUpdate(boolean isOn);

        public void onActivitySwitching(String mCheckApp, String mCheckActivity);

        public void onViewShow(int type, String mCheckApp, int uId);

        public void onViewHide(int type, String mCheckApp, int uId);

        public void onDataLoading(String packageName, int type, String method, String mAppName);

        public void onDataDownloading(int type, String method, long id);

        public void onAppActionUpdate(int type);
    }

    /**
     * Turns intent string extras into calls on the provider. When built by AppStatusProvider, both
     * fields refer to the same object, so it makes no difference whether statusProvider or mOwner
     * is used.
     */
    static class AppEventBroadcastReceiver extends BroadcastReceiver
    {
        private AppStatusProvider mOwner;

    final AppStatusProvider statusProvider;

        AppEventBroadcastReceiver(AppStatusProvider provider, AppStatusProvider owner)
        {
           super();
           statusProvider = provider;
            mOwner = owner;
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            statusProvider.log("onReceive() : " + action);
            // The app-switch extras are passed straight through; a missing extra becomes a null
            // field in the provider.
            if ("com.mediatek.sss.ACTION_APP_SWITCH".equals(action))
                mOwner.updateActivityStatus(intent.getStringExtra("beforeApp"), intent.getStringExtra("beforeActivity"), intent.getStringExtra("afterApp"), intent.getStringExtra("afterActivity"));
            else
            if ("com.mediatek.sss.ACTION_APP_VIEW_CHANGED".equals(action))
            {
                // The view flags are strings compared with "True". isShown must be present, since
                // equals is called on it, and UID must be a decimal integer, or parseInt throws
                // NumberFormatException out of onReceive.
                String checkShow = intent.getStringExtra("isShown");
                String checkList = intent.getStringExtra("containList");
                String checkWeb = intent.getStringExtra("containWeb");
                String checkScroll = intent.getStringExtra("containScroll");
                String checkSurface = intent.getStringExtra("containSurface");
                int uId = Integer.parseInt(intent.getStringExtra("UID"));
                String checkWindow = intent.getStringExtra("token");
                boolean isValid = false;
                boolean isShow;
                if (checkShow.equals("True"))
                    isShow = true;
                else
                    isShow = false;
                // Each flag is tested on its own, so one broadcast can produce up to four view
                // events, in the order list (0), web (1), scroll (3) and surface (2), all with the
                // same show or hide state.
                if ("True".equals(checkList))
                {
                    mOwner.updateViewStatus(isShow, 0, checkWindow, uId);
                    isValid = true;
                }
                if ("True".equals(checkWeb))
                {
                    mOwner.updateViewStatus(isShow, 1, checkWindow, uId);
                    isValid = true;
                }
                if ("True".equals(checkScroll))
                {
                    mOwner.updateViewStatus(isShow, 3, checkWindow, uId);
                    isValid = true;
                }
                if ("True".equals(checkSurface))
                {
                    mOwner.updateViewStatus(isShow, 2, checkWindow, uId);
                    isValid = true;
                }
                if (!isValid)
                    statusProvider.log("onReceive() : ACTION_APP_VIEW_CHANGED, other View");
            } else
            if ("com.mediatek.sss.ACTION_GET_CONTENT".equals(action))
            {
                mOwner.notifyAppActionEvent(1);
            } else
            {
                // Share-file returns right after notifying. The remaining actions are tried in
                // order, and an action that matches none of them does nothing.
                if ("com.mediatek.sss.ACTION_APP_SHARE_FILE".equals(action))
                {
                    mOwner.notifyAppActionEvent(2);
                    return;
                }
                if ("com.mediatek.sss.ACTION_INPUT_CHANGED".equals(action))
                {
                    // Only "Start" and "Finish" change the input state; any other value is
                    // ignored, and a missing "action" extra throws on equals.
                    String inputAction = intent.getStringExtra("action");
                    if (inputAction.equals("Start"))
                        mOwner.updateInputStatus(true);
                    else
                    if (inputAction.equals("Finish"))
                        mOwner.updateInputStatus(false);
                } else
                if ("com.mediatek.sss.ACTION_APP_LOAD".equals(action))
                {
                    // type, method and UID must all be present. Web views report as type 1, list
                    // views as 2 and recycler views as 3, and each method name maps to Prepare,
                    // Start, Finish or Inited.
                    String checkType = intent.getStringExtra("type");
                    String checkMethod = intent.getStringExtra("method");
                    String checkToken = intent.getStringExtra("token");
                    int uId = Integer.parseInt(intent.getStringExtra("UID"));
                    statusProvider.log("onReceive() : ACTION_APP_LOAD, type : " + checkType + ", method : " + checkMethod + ", UID : " + uId);
                    if (checkType.equals("webView"))
                    {
                        // Request methods report Prepare and page-complete callbacks report
                        // Finish; neither one touches the timer.
                        if (checkMethod.equals("loadUrl") || checkMethod.equals("postUrl") || checkMethod.equals("loadData") || checkMethod.equals("loadDataWithBaseURL"))
                        {
                            mOwner.updateLoadingStatus(1, "Prepare", checkToken, uId);
                        } else
                        if (checkMethod.equals("onPageFinished") || checkMethod.equals("onProgressChanged_Finish"))
                        {
                            mOwner.updateLoadingStatus(1, "Finish", checkToken, uId);
                        } else
                        if (checkMethod.equals("onLoadResource"))
                        {
                            // Each resource load reports Start, closes any open window with a
                            // Finish for the previous token, then opens a 400 ms window for this
                            // token. Listeners therefore see the new Start before the old Finish.
                            mOwner.updateLoadingStatus(1, "Start", checkToken, uId);
                            if (statusProvider.mDuringTimerEvent)
                            {
                                statusProvider.log("onReceive() : ACTION_APP_LOAD, mTimerToken : " + statusProvider.mTimerToken + ", mTimerUid : " + statusProvider.mTimerUid);
                                statusProvider.mTimerEvent = 0;
                                statusProvider.updateLoadingStatus(1, "Finish", statusProvider.mTimerToken, statusProvider.mTimerUid);
                                statusProvider.mDuringTimerEvent = false;
                            }
                            statusProvider.mTimerEvent = 1;
                            statusProvider.mTimerToken = checkToken;
                            statusProvider.mTimerUid = uId;
                            statusProvider.mDuringTimerEvent = true;
                            statusProvider.mTimerHandler.postDelayed(statusProvider.mRunnable, 400L);
                        } else
                        if (checkMethod.equals("performClick"))
                        {
                            // A click first closes any open window, then reports Start and opens a
                            // 5000 ms window. Unlike onLoadResource, the old Finish reaches
                            // listeners before the new Start.
                            if (statusProvider.mDuringTimerEvent)
                            {
                                statusProvider.log("onReceive() : ACTION_APP_LOAD, mTimerToken : " + statusProvider.mTimerToken + ", mTimerUid : " + statusProvider.mTimerUid);
                                statusProvider.mTimerEvent = 0;
                                statusProvider.updateLoadingStatus(1, "Finish", statusProvider.mTimerToken, statusProvider.mTimerUid);
                                statusProvider.mDuringTimerEvent = false;
                            }
                            mOwner.updateLoadingStatus(1, "Start", checkToken, uId);
                            statusProvider.mTimerEvent = 1;
                            statusProvider.mTimerToken = checkToken;
                            statusProvider.mTimerUid = uId;
                            statusProvider.mDuringTimerEvent = true;
                            statusProvider.mTimerHandler.postDelayed(statusProvider.mRunnable, 5000L);
                        } else
                        {
                             // Any other web-view method is reported as Start without opening a
                             // timer window.
                             mOwner.updateLoadingStatus(1, "Start", checkToken, uId);
                        }
                    } else if (checkType.equals("listView")) {
                         // List-view events use type 2: reaching the bottom is Start, reload
                         // completion is Finish, and view creation starts with Prepare and ends
                         // with Inited; other methods are ignored.
                         if (checkMethod.equals("invokeOnItemScrollListener_Bottom")) {
                           mOwner.updateLoadingStatus(2, "Start", checkToken, uId);
                        } else if ((checkMethod.equals("invokeOnItemScrollListener_ReloadDone"))
                                  || (checkMethod.equals("onWindowVisibilityChanged_ReloadDone"))) {
                          mOwner.updateLoadingStatus(2, "Finish", checkToken, uId);
                        } else if (checkMethod.equals("obtainView_Start")) {
                           mOwner.updateLoadingStatus(2, "Prepare", checkToken, uId);
                        } else if (checkMethod.equals("obtainView_Finish")) {
                           mOwner.updateLoadingStatus(2, "Inited", checkToken, uId);
                        }
                      } else if (checkType.equals("RecyclerView")) {
                         // Recycler binding maps to type 3 Start and Finish; other methods are
                         // dropped.
                         if (checkMethod.equals("bindViewHolder_Start")) {
                           mOwner.updateLoadingStatus(3, "Start", checkToken, uId);
                        } else if (checkMethod.equals("bindViewHolder_Finish")) {
                            mOwner.updateLoadingStatus(3, "Finish", checkToken, uId);
                          }
                        }
                } else
                if ("com.mediatek.sss.ACTION_APP_DOWNLOAD".equals(action))
                {
                    // ID is parsed as an int and widened to long. The system completion actions at
                    // the end of this chain report a type 2 Finish with id -1, because the
                    // intent's own extras are not read for them.
                    String checkType = intent.getStringExtra("type");
                    String checkMethod = intent.getStringExtra("method");
                    int id = Integer.parseInt(intent.getStringExtra("ID"));
                    statusProvider.log("onReceive() : ACTION_APP_DOWNLOAD, type : " + checkType + ", method : " + checkMethod + ", ID : " + id);
                    // Web downloads report only their start, as type 1; download-manager starts
                    // and DownloadInfo finishes both use type 2.
                    if (checkType.equals("webView"))
                    {
                        if (checkMethod.equals("onDownloadStart"))
                            mOwner.updateDownloadingStatus(1, "Start", id);
                    } else
                    if (checkType.equals("DownloadManager"))
                    {
                        if (checkMethod.equals("Start"))
                            mOwner.updateDownloadingStatus(2, "Start", id);
                    } else
                    if (checkType.equals("DownloadInfo"))
                    {
                        // A DownloadInfo method counts as finished when its name starts with
                        // "Finish", so any text after that prefix is accepted.
                        if (checkMethod.startsWith("Finish"))
                            mOwner.updateDownloadingStatus(2, "Finish", id);
                    }
                } else
                if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action) || "android.intent.action.DOWNLOAD_COMPLETED".equals(action))
                    mOwner.updateDownloadingStatus(2, "Finish", -1L);
            }
        }
    }
}
