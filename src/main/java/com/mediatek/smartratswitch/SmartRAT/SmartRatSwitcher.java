/*
 * Coordinates smart RAT switching across every phone slot. Requests go out through the per-slot
 * SmartRatSwitchRIL objects, and their asynchronous replies and unsolicited reports come back as
 * messages to one Handler, which turns them into callbacks on the registered
 * smartRatSwitchEventListener set. Per-slot arrays hold the last requested rat, the derived data
 * network type and the known subscription id. A subscription listener starts and stops a
 * per-subscription service-state listener that fills in the network type. A request moves
 * mSwitchState from 0 to 1 when sent, to 5 when the modem answers, and back to 0 when a result
 * report or a matching service state arrives; init must run once before getInstance returns
 * anything but null.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.RadioAccessFamily;
import android.telephony.Rlog;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.telephony.CommandException;
import com.android.internal.telephony.Phone;
import com.mediatek.smartratswitch.common.InformationUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class SmartRatSwitcher {
    private Context mContext;
    /**
     * Static, so the constructor and updateRILs replace it for the whole process; indexed by phone
     * id from 0 to activePhone - 1.
     */
    static SmartRatSwitchRIL[] mRILs;
    private static SmartRatSwitcher sInstance;
    private SubscriptionManager mSubscriptionMgr;
    private TelephonyManager mTelephonyMgr;
    private Map<Integer, PhoneStateListener> mPhoneStateListeners;
    InformationUtil mUtil;
    /**
     * Switch progress: 0 idle, 1 once a command is sent, 5 once the modem has answered; no other
     * value is written here.
     */
    int mSwitchState = 0;
    /**
     * Last two-bit RRC state reported for FDD, kept apart from mTddRrcState so that a report for
     * one duplex mode does not clear the other's earlier nonzero state.
     */
    private int mFddRrcState = 0;
    private int mTddRrcState = 0;
    /**
     * Mode of the last command; at most 3 makes onSmartRatSwitchResponse report a result at once,
     * and 4 or more lets a result report turn rat 1 or 2 into 4.
     */
    int mLastSwitchMode = 0;
    /**
     * A value of 1 makes smartSwitchRat and the SCG methods return 3 without sending anything; any
     * nonzero value forces the preferred network mode to 33 and makes a modem answer count as the
     * final result.
     */
    private int mSwitchTestMode = 0;
    /**
     * Phone id of the last command sent; only written in this class.
     */
    int mPhoneId = -1;
    int mDefaultDataPhoneId = -1;
    /**
     * Number of slots the per-phone loops cover; set to mRILs.length only after every slot has
     * been registered.
     */
    int activePhone = 0;
    /**
     * Per phone, the rat last requested or read back from the modem; -1 until either happens, and
     * 4 after a mode 4+ result for rat 1 or 2.
     */
    int[] mSwitchRats;
    /**
     * Per phone, 0 to 4 as set by DrsPhoneStateListener; reset to 0 when the slot loses its
     * subscription.
     */
    int[] mDataNetworkTypes;
    /**
     * Per phone, the subscription id the service-state listener was started for, or -1;
     * stopPhoneStateListen needs the old id to unregister.
     */
    int[] mSubId;
    /**
     * Backed by a ConcurrentHashMap, so callbacks may iterate while another thread adds a
     * listener.
     */
    protected final Set<smartRatSwitchEventListener> mSwitchEventListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<smartRatSwitchEventListener, Boolean>(8, 0.9f, 1));

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the switcher. Codes: 2 answers a switch command, 3 carries unsolicited switch info,
     * 4 carries connection state, 100 plus a phone id answers a query, and 1 is ignored.
     */
    Handler mSmartRatSwitchHandler = new Handler() {
        AsyncResult ar;

        public void handleMessage(Message paramMessage)
        {
            switch (paramMessage.what)
            {
                default:
                    Rlog.e("SmartRatSwitcher", "Unhandled message with number: " + paramMessage.what);
                    return;
                case 1:
                    return;
                case 4:
                    ar = ((AsyncResult)paramMessage.obj);
                    onSmartRatSwitchConnection(ar);
                    return;
                case 2:
                    ar = ((AsyncResult)paramMessage.obj);
                    onSmartRatSwitchResponse(ar);
                    return;
                case 3:
                    ar = ((AsyncResult)paramMessage.obj);
                    onSmartRatSwitchResult(ar);
                    return;
                case 100:
                case 101:
                case 102:
                case 103:
                    // The phone id is recovered as what - 100, so only phone ids 0 to 3 are
                    // dispatched here; a query from a higher id falls into the default branch.
                    ar = ((AsyncResult)paramMessage.obj);
                    onGetSmartRatSwitchResponse(paramMessage.what, ar);
                    return;
        }
    }};

    /**
     * Brings the per-phone service-state listeners in line with the current subscriptions, and
     * reports the stored network type when the default data phone moves.
     */
    static class DrsSubscriptionsChangedListener
            extends SubscriptionManager.OnSubscriptionsChangedListener {
        final SmartRatSwitcher smartRatSwitcher;

        DrsSubscriptionsChangedListener(SmartRatSwitcher paramSmartRatSwitcher) {
            smartRatSwitcher = paramSmartRatSwitcher;
        }

        public void onSubscriptionsChanged() {
            for (int i = 0; i < smartRatSwitcher.activePhone; i++) {
                int subId = smartRatSwitcher.getSubIdByPhoneId(i);
                if (smartRatSwitcher.mSubId[i] != subId){
                    Rlog.d("SmartRatSwitcher","DrsSubscriptionsChanged" + " phoneId: " + i
                            + " mSubId: " + smartRatSwitcher.mSubId[i]
                            + " new subId: " + subId
                            + " mDefaultDataPhoneId: " + smartRatSwitcher.mDefaultDataPhoneId);
                    // A removed subscription stops the listener while mSubId still holds the old
                    // id, and zeroes the slot's type so no stale value is reported later.
                    if (subId == -1) {
                        smartRatSwitcher.stopPhoneStateListen(i);
                        smartRatSwitcher.mDataNetworkTypes[i] = 0;
                    }
                    if (subId != -1) {
                        // A listener on an old subscription is stopped before the new one starts.
                        if (smartRatSwitcher.mSubId[i] != -1) {
                            smartRatSwitcher.stopPhoneStateListen(i);
                        }
                        smartRatSwitcher.startPhoneStateListen(i);
                    }
                    // Updated only after any stop, because stopPhoneStateListen unregisters
                    // through the subscription id stored here.
                    smartRatSwitcher.mSubId[i] = subId;
                }
             }
            if (smartRatSwitcher.mDefaultDataPhoneId != smartRatSwitcher.getDefaultDataPhoneId()) {
                Rlog.d("SmartRatSwitcher","DrsSubscriptionsChanged" + " old DataPhoneId: "
                        + smartRatSwitcher.mDefaultDataPhoneId
                        + " new DataPhoneId: " + smartRatSwitcher.getDefaultDataPhoneId());
                smartRatSwitcher.mDefaultDataPhoneId = smartRatSwitcher.getDefaultDataPhoneId();
                // No listener is restarted for the new data phone; listeners just hear that slot's
                // last stored type, for example 3 if it was on LTE with NR connected.
                smartRatSwitcher.onDataNetworkTypeChange(
                        smartRatSwitcher.mDataNetworkTypes[smartRatSwitcher.mDefaultDataPhoneId]);
            }
        }
    }

    /**
     * Registers each slot for switch info (what 3) and connection state (what 4), then queries the
     * SCG setting (query mode 1) and the RRC state (query mode 9); the answers arrive later on the
     * handler. Subscription ids start at -1, so the first subscription callback starts listeners
     * for every active slot.
     */
    private SmartRatSwitcher(Context paramContext, SmartRatSwitchRIL[] paramArrayOfSmartRatSwitchRIL)
    {
        mContext = paramContext;
        mRILs = paramArrayOfSmartRatSwitchRIL;
        mSwitchState = 0;
        mPhoneStateListeners = new TreeMap<>();
        int phoneCount = mRILs.length;
        mDataNetworkTypes = new int[phoneCount];
        mSwitchRats = new int[phoneCount];
        mSubId = new int[phoneCount];
        mDefaultDataPhoneId = getDefaultDataPhoneId();
        mTelephonyMgr = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE));
        mSubscriptionMgr = SubscriptionManager.from(paramContext);
        mUtil = InformationUtil.getInstance(mContext);
        mSubscriptionMgr.addOnSubscriptionsChangedListener(new DrsSubscriptionsChangedListener(this));

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.intent.action.ACTION_ADB_SMART_RAT_SWITCH");
        // Registered with LocalBroadcastManager, so only intents sent through that same in-process
        // manager reach this receiver.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mSmartRatSwitchIntentReceiver, localIntentFilter);
        int j;
        for (j = 0; j < mRILs.length; j++){
            mDataNetworkTypes[j] = 0;
            mSwitchRats[j] = -1;
            mSubId[j] = -1;
            registerSmartRatSwitchInfo(j);
            registerForConnectionStateChanged(j);
            getDisableSCGFailure(j);
            getRrcConnectionState(j);
        }
        activePhone = mRILs.length;
        Rlog.d("SmartRatSwitcher", "SmartRatSwitcher:: activePhone = " + activePhone);
    }

    /**
     * Test hook driven by the intent extras TestMode, SwitchMode, SwitchRAT and PhoneId; nothing
     * is sent when SwitchRAT is missing or -1.
     */
    private BroadcastReceiver mSmartRatSwitchIntentReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            if (paramIntent.getAction().equals("android.intent.action.ACTION_ADB_SMART_RAT_SWITCH"))
            {
                int testMode = paramIntent.getIntExtra("TestMode", 0);
                int switchMode = paramIntent.getIntExtra("SwitchMode", 0);
                int switchRat = paramIntent.getIntExtra("SwitchRAT", -1);
                int phoneId = paramIntent.getIntExtra("PhoneId", -1);
                Rlog.d("SmartRatSwitcher", "GOT ACTION_ADB_FAKE_NW_STATE" + " switchMode= "
                        + switchMode + " switchRat= " + switchRat + " switchTestMode= " + testMode);
                // Clears test mode first so that an earlier test mode of 1 does not make
                // smartSwitchRat return 3 without sending; the new test mode takes effect only
                // after the command.
                setSwitchTestMode(0);
                if (switchRat != -1) {
                    // Without a phone id, only modes 1 and 2 are sent, going to every slot
                    // straight through the RIL and skipping smartSwitchRat's checks; mPhoneId ends
                    // as the last slot.
                    if (phoneId == -1) {
                        if ((switchMode == 1) || (switchMode == 2)) {
                            for (int i = 0; i < activePhone; i++) {
                                Message localMessage = mSmartRatSwitchHandler.obtainMessage
                                        (2, Integer.valueOf(i));
                                mRILs[i].smartRatSwitch(switchMode, switchRat, localMessage);
                                mSwitchRats[i] = switchRat;
                                mSwitchState = 1;
                                mPhoneId = i;
                            }
                        }
                    } else {
                        if (switchMode != 0) {
                            smartSwitchRat(phoneId, switchMode, switchRat);
                        } else {
                            // SwitchMode 0 reuses the previous mode; for example, after a mode 2
                            // command, a mode 0 intent sends mode 2 again.
                            smartSwitchRat(phoneId, mLastSwitchMode, switchRat);
                        }
                    }
                }
                // Stores the raw extra, so a SwitchMode of 0 leaves mLastSwitchMode at 0 even
                // though smartSwitchRat just set it to the reused mode.
                setLastSwitchMode(switchMode);
                setSwitchTestMode(testMode);
            }
        }
    };

    /**
     * Returns null, with an error log, until init has run.
     */
    public static SmartRatSwitcher getInstance()
    {
        synchronized (SmartRatSwitcher.class) {
            if (sInstance == null) {
                Rlog.e("SmartRatSwitcher", "getInstance() sInstance = null");
            }
            return sInstance;
        }
    }

    /**
     * Creates the singleton on the first call; later calls log an error and return the existing
     * instance, ignoring their arguments.
     */
    public static SmartRatSwitcher init(Context paramContext, SmartRatSwitchRIL[] paramArrayOfSmartRatSwitchRIL)
    {
        synchronized (SmartRatSwitcher.class) {
            if (sInstance == null)
            {
                sInstance = new SmartRatSwitcher(paramContext, paramArrayOfSmartRatSwitchRIL);
                Rlog.d("SmartRatSwitcher", "getInstance(context) new sInstance = " + sInstance);
            }
            else
            {
                Rlog.e("SmartRatSwitcher", "getInstance() called multiple times!  sInstance = " + sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Rebuilds only when the new array has more slots; an equal or shorter array leaves everything
     * unchanged. dispose runs first because it walks activePhone slots of the old array, before
     * mRILs and the per-phone arrays are replaced. The subscription listener and intent receiver
     * from the constructor stay registered.
     */
    public void updateRILs(SmartRatSwitchRIL[] paramArrayOfSmartRatSwitchRIL){
        int old_ril_length = mRILs.length;
        if (paramArrayOfSmartRatSwitchRIL.length > old_ril_length) {
            dispose();
            mRILs = paramArrayOfSmartRatSwitchRIL;
            mSwitchState = 0;
            mPhoneStateListeners = new TreeMap<>();
            int phoneCount = mRILs.length;
            mDataNetworkTypes = new int[phoneCount];
            mSwitchRats = new int[phoneCount];
            // Resetting the subscription ids to -1 lets the next subscription callback start
            // listeners again, since dispose stopped them and the listener map is new.
            mSubId = new int[phoneCount];
            mDefaultDataPhoneId = getDefaultDataPhoneId();
            int j;
            for (j = 0; j < mRILs.length; j++){
                mDataNetworkTypes[j] = 0;
                mSwitchRats[j] = -1;
                mSubId[j] = -1;
                registerSmartRatSwitchInfo(j);
                registerForConnectionStateChanged(j);
                getDisableSCGFailure(j);
                getRrcConnectionState(j);
            }
            activePhone = mRILs.length;
            Rlog.d("SmartRatSwitcher", "SmartRatSwitcher:: activePhone = " + activePhone);
        }
        return;
    }

    /**
     * Undoes the per-slot registrations for activePhone slots; stopPhoneStateListen skips slots
     * without a subscription or listener. activePhone and the per-phone arrays keep their values.
     */
    public void dispose()
    {
        Rlog.d("SmartRatSwitcher", "dispose +++");
        for (int i = 0; i < activePhone; i++) {
            unregisterSmartRatSwitchInfo(i);
            unregisterForConnectionStateChanged(i);
            stopPhoneStateListen(i);
        }
    }

    private void registerSmartRatSwitchInfo(int phoneId)
    {
        Rlog.d("SmartRatSwitcher", "registerSmartRatSwitchInfo: phoneId: " + phoneId);
        // onSmartRatSwitchResult reads the slot back from AsyncResult.userObj as an Integer, so
        // this phone id is the value it expects there.
        mRILs[phoneId].registerForSmartRatSwitchInfoChanged(mSmartRatSwitchHandler, 3, phoneId);
    }

    private void unregisterSmartRatSwitchInfo(int phoneId)
    {
        Rlog.d("SmartRatSwitcher", "unregisterSmartSwitchRatInfo: phoneId: " + phoneId);
        mRILs[phoneId].unregisterForSmartRatSwitchInfoChanged(mSmartRatSwitchHandler);
    }

    private void registerForConnectionStateChanged(int phoneId)
    {
        Rlog.d("SmartRatSwitcher", "registerForConnectionStateChanged: phoneId: " + phoneId);
        mRILs[phoneId].registerForConnectionStateChanged(mSmartRatSwitchHandler, 4, phoneId);
    }

    private void unregisterForConnectionStateChanged(int phoneId)
    {
        Rlog.d("SmartRatSwitcher", "unregisterForConnectionStateChanged: phoneId: " + phoneId);
        mRILs[phoneId].unregisterForConnectionStateChanged(mSmartRatSwitchHandler);
    }

    /**
     * Only logs when the slot has no subscription; it does not write mSubId, which its caller
     * sets.
     */
    final void startPhoneStateListen(int phoneId){
        int subId = getSubIdByPhoneId(phoneId);
        if (subId != -1) {
            Rlog.d("SmartRatSwitcher","startPhoneStateListen: phoneId: "
                    + phoneId + " subId: " + subId);
            TelephonyManager localTelephonyManager =
                    mTelephonyMgr.createForSubscriptionId(subId);
            // The map is keyed by phoneId; a new listener replaces any earlier entry for that
            // phone.
            mPhoneStateListeners.put(phoneId, new DrsPhoneStateListener(this));
            localTelephonyManager.listen(mPhoneStateListeners.get(phoneId),
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        } else {
            Rlog.e("SmartRatSwitcher", "startPhoneStateListen: sub is invalid!");
        }
    }

    final void stopPhoneStateListen(int phoneId){
        // No-op when the phone has no known subscription or no registered listener.
        if ((mSubId[phoneId] == -1) || (mPhoneStateListeners.get(phoneId) == null)) {
            Rlog.e("SmartRatSwitcher", "stopPhoneStateListen: sub is invalid!");
            return;
        }
        Rlog.d("SmartRatSwitcher","stopPhoneStateListen: phoneId: " + phoneId
                + " mSubId: " +  mSubId[phoneId]);
        // The listener is removed through a manager for the subscription it was started on, which
        // is why the stored mSubId is used rather than a fresh lookup.
        mTelephonyMgr.createForSubscriptionId(mSubId[phoneId])
                .listen(mPhoneStateListeners.get(phoneId), PhoneStateListener.LISTEN_NONE);
        mPhoneStateListeners.remove(phoneId);
    }

    /**
     * Sends mode 1 with rat 1 to each slot in turn and returns the first nonzero code from
     * smartSwitchRat, so no later slot is sent anything once one fails; returns 0 when every slot
     * succeeds.
     */
    public int disableSCGFailure()
    {
        Rlog.d("SmartRatSwitcher", "disableSCGFailure");
        if (mSwitchTestMode == 1) {
            return 3;
        }
        for (int i = 0; i < activePhone; i++) {
            int ret = smartSwitchRat(i, 1, 1);
            if (ret != 0) {
                Rlog.e("SmartRatSwitcher", "disable SCG failure: fail result: " + ret);
                return ret;
            }
        }
        return 0;
    }

    /**
     * Same loop as disableSCGFailure, but with rat 0.
     */
    public int enableSCGFailure()
    {
        Rlog.d("SmartRatSwitcher", "enableSCGFailure");
        if (mSwitchTestMode == 1) {
            return 3;
        }
        for (int i = 0; i < activePhone; i++) {
            int ret = smartSwitchRat(i, 1, 0);
            if (ret != 0) {
                Rlog.e("SmartRatSwitcher", "enable SCG failure: fail result: " + ret);
                return ret;
            }
        }
        return 0;
    }

    /**
     * Returns 3 in test mode 1 without sending, and 4 when the RAF check passes, no switch is in
     * progress and rat is neither 0 nor 1. Returns 100 if sending throws a NullPointerException,
     * and 0 once the command is sent. Synchronized on the instance, so concurrent callers send one
     * at a time.
     */
    public int smartSwitchRat(int phoneId, int mode, int rat)
    {
        synchronized (this) {
            int ret = 0;
            int nwType = getPreferredNetworkMode(phoneId);
            int raf = RadioAccessFamily.getRafFromNetworkType(nwType);
            if (this.mSwitchTestMode != 1) {
                // The RAF of the preferred network mode must have a bit of 0x41000 and the 0x80000
                // bit. When it does not, or while a switch is in progress, ret is only logged and
                // the command is still sent.
                if (((raf & 0x41000) == 0) || ((raf & 0x80000) == 0)) {
                    ret = 2;
                } else {
                    if (mSwitchState != 0) {
                        ret = 1;
                    } else if ((rat == 0) || (rat == 1)) {
                        ret = 0;
                    } else {
                        return 4;
                    }
                }
                Rlog.d("SmartRatSwitcher", "smartSwitchRat::mode:" + mode + " rat:" + rat
                        + " state:" + this.mSwitchState
                        + " nwType:" + nwType
                        + " TestMode: " + this.mSwitchTestMode
                        + " raf:" + raf
                        + " ret:" + ret);
                try {
                    // The phone id placed in the message comes back as AsyncResult.userObj in
                    // onSmartRatSwitchResponse.
                    Message localMessage = mSmartRatSwitchHandler.obtainMessage
                            (2, Integer.valueOf(phoneId));
                    mRILs[phoneId].smartRatSwitch(mode, rat, localMessage);
                    mSwitchRats[phoneId] = rat;
                    mSwitchState = 1;
                    setLastSwitchMode(mode);
                    mPhoneId = phoneId;
                    return 0;
                } catch (NullPointerException localNullPointerException) {
                    return 100;
                }
            }
            ret = 3;
            return ret;
        }
    }

    /**
     * Queries mode 1 for the slot. The answer arrives as what 100 + phoneId with user object 1,
     * and onGetSmartRatSwitchResponse stores it as the slot's rat.
     */
    public int getDisableSCGFailure(int phoneId){
        try{
            getSmartRatSwitch(phoneId, 1, mSmartRatSwitchHandler.obtainMessage(phoneId + 100,
                    Integer.valueOf(1)));
            return 0;
        } catch (NullPointerException localNullPointerException) {
        }
        return 100;
    }

    /**
     * Queries mode 9, the RRC connection state. For the default data phone the answer goes to
     * listeners as 0 or 1; for other slots it is stored in mSwitchRats.
     */
    public int getRrcConnectionState(int phoneId){
        try{
            getSmartRatSwitch(phoneId, 9, mSmartRatSwitchHandler.obtainMessage(phoneId + 100,
                    Integer.valueOf(9)));
            return 0;
        } catch (NullPointerException localNullPointerException) {
        }
        return 100;
    }

    /**
     * Returns 0 after handing the request to the slot's RIL, or 100 if that throws a
     * NullPointerException.
     */
    public int getSmartRatSwitch(int phoneId, int rat, Message msg)
    {
        int ret = 0;
        try {
            mRILs[phoneId].getSmartRatSwitch(rat, msg);
            return ret;
        } catch (NullPointerException localNullPointerException) {
        }
        return 100;
    }

    /**
     * Ignores answers for any slot but the default data phone. An OPERATION_NOT_ALLOWED
     * CommandException gives 5, any other exception or a null result gives 100, and success gives
     * 0. State 5 is then set so the service-state listener can confirm the switch.
     */
    final void onSmartRatSwitchResponse(AsyncResult paramAsyncResult)
    {
        int phoneId = ((Integer)paramAsyncResult.userObj).intValue();
        if (phoneId != getDefaultDataPhoneId()) {
            return;
        }
        int result;
        if (((paramAsyncResult.exception != null) || (paramAsyncResult.result == null))) {
            if (paramAsyncResult.exception != null) {
                if (((CommandException)paramAsyncResult.exception).getCommandError() ==
                        CommandException.Error.OPERATION_NOT_ALLOWED) {
                    result = 5;
                } else {
                    result = 100;
                }
            } else {
                result = 100;
            }
        } else {
            result = 0;
        }
        mSwitchState = 5;
        Rlog.d("SmartRatSwitcher", "onSmartRatSwitchResponse: phoneId: " + phoneId + " result: " + result);
        for ( smartRatSwitchEventListener listener : mSwitchEventListeners) {
            if (listener != null) {
                listener.onSmartRatSwitchResponse(result);
            }
        }
        // For modes up to 3, the answer also counts as the final result: the result is set to 16
        // (bit 0x10) and passed on, which notifies listeners (1 if there was an exception) and
        // returns the state to 0. For example, mode 1 without an exception ends with
        // onSmartRatSwitchResult(0) and state 0.
        if (mLastSwitchMode <= 3) {
            paramAsyncResult.result = Integer.valueOf(16);
            onSmartRatSwitchResult(paramAsyncResult);
        }
        // In any nonzero test mode, the stored type is set from the requested rat (rat 0 to type
        // 1, rat 1 to type 3) without calling onDataNetworkTypeChange, and success is reported at
        // once.
        if (mSwitchTestMode != 0) {
            if (mSwitchRats[phoneId] == 0){
                mDataNetworkTypes[phoneId] = 1;
            }else if (mSwitchRats[phoneId] == 1){
                mDataNetworkTypes[phoneId] = 3;
            }
            mSwitchState = 0;
            for (smartRatSwitchEventListener listener : mSwitchEventListeners) {
                if (listener != null) {
                    listener.onSmartRatSwitchResult(0);
                }
            }
        }
    }

    /**
     * Errors are only logged. The slot comes from what; for example, what 101 is phone 1.
     */
    final void onGetSmartRatSwitchResponse(int what, AsyncResult paramAsyncResult){
        if (((paramAsyncResult.exception != null) || (paramAsyncResult.result == null))) {
            Rlog.e("SmartRatSwitcher", "onGetSmartRatSwitchResponse: msg: " + what + " exception");
            return;
        }
        int mode = ((Integer)paramAsyncResult.userObj).intValue();
        int state = ((Integer)paramAsyncResult.result).intValue();
        int phoneId = what - 100;
        // Any nonzero RRC state collapses to 1; for example, 2 is reported as 1.
        if ((mode == 9) && (phoneId == getDefaultDataPhoneId())){
            if (state == 0) {
                state = 0;
            } else {
                state = 1;
            }
            Rlog.d("SmartRatSwitcher", "onSmartRatRRCState: phoneId: " + phoneId + " state: " + state);
            for (smartRatSwitchEventListener listener : mSwitchEventListeners) {
                if (listener != null) {
                    listener.onRrcConnectionState(state);
                }
            }
            return;
        }
        Rlog.d("SmartRatSwitcher", "onGetSmartRatSwitchResponse: rat switch: " + what
                + " mode: " + mode + " state: " + state);
        // Any other answer, including a mode 9 answer for a non-default slot, is stored as the
        // slot's rat.
        mSwitchRats[phoneId] = state;
    }

    /**
     * Handles unsolicited info (what 3) and the result built by onSmartRatSwitchResponse; other
     * slots and null results are dropped. An exception marks the result as failed (1), but the
     * info value is still read from the result.
     */
    final void onSmartRatSwitchResult(AsyncResult paramAsyncResult) {
        int phoneId = ((Integer)paramAsyncResult.userObj).intValue();
        if (phoneId != getDefaultDataPhoneId()) {
            return;
        }
        if (paramAsyncResult.result == null) {
            return;
        }
        boolean failed;
        if (paramAsyncResult.exception != null){
            failed = true;
        } else {
            failed = false;
        }
        int info = ((Integer)paramAsyncResult.result).intValue();
        Rlog.d("SmartRatSwitcher","onSmartRatSwitchResult: phoneId: "
                + phoneId + " info: " + info + " old mFddRrcState: " + mFddRrcState
                + " old mTddRrcState: " + mTddRrcState);
        int state;
        // Bit 0x10 marks a switch result and bit 0x20 an RRC report. Within an RRC report, 0x4
        // selects FDD and 0x8 TDD, and the low two bits carry the state. For example, 0x25 sets
        // mFddRrcState to 1, so listeners get 1. Either state being nonzero reports 1.
        if ((info & 0x10) == 16) {
            // After a mode 4 or higher command, rat 1 or 2 is recorded as 4 before listeners hear
            // the result.
            if (mLastSwitchMode >= 4){
                if ((mSwitchRats[phoneId] == 1) || mSwitchRats[phoneId] == 2){
                    mSwitchRats[phoneId] = 4;
                }
            }
            for (smartRatSwitchEventListener listener : mSwitchEventListeners) {
                if (listener != null) {
                    listener.onSmartRatSwitchResult(failed ? 1 : 0);
                }
            }
            // A result report ends the switch whatever state it was in.
            mSwitchState = 0;
        }else if ((info & 0x20) == 32) {
            if ((info & 0x4) == 4) {
                mFddRrcState = info & 0x3;
            }
            else if ((info & 0x8) == 8) {
                mTddRrcState = info & 0x3;
            }
            // Because both saved states are combined, an FDD report of 0x24 (state 0) while the
            // TDD state is still 2 still reports 1.
            if ((mTddRrcState | mFddRrcState) != 0) {
                state = 1;
            } else {
                state = 0;
            }
            Rlog.d("SmartRatSwitcher", "onSmartRatSwitchResult: phoneId: " + phoneId
                    + " mFddRrcState: " + mFddRrcState
                    + " mTddRrcState: " + mTddRrcState
                    + " state: " + state);
            for (smartRatSwitchEventListener listener : mSwitchEventListeners) {
                if (listener != null) {
                    listener.onRrcConnectionState(state);
                }
            }
        }
    }

    /**
     * Reports the connection flag from what 4 as 1 or 0 for any slot, without the
     * default-data-phone check used elsewhere; errors are only logged.
     */
    final void onSmartRatSwitchConnection(AsyncResult paramAsyncResult)
    {
        if (((paramAsyncResult.exception != null) || (paramAsyncResult.result == null))){
            Rlog.e("SmartRatSwitcher", "onSmartRatSwitchConnection: exception or null error");
            return;
        }
        boolean connected = ((Boolean)paramAsyncResult.result).booleanValue();
        int state;
        if (connected){
            state = 1;
        } else {
            state = 0;
        }
        Rlog.d("SmartRatSwitcher", "onSmartRatSwitchConnection: connected: " + state);
        for (smartRatSwitchEventListener listener : mSwitchEventListeners) {
            if (listener != null) {
                listener.onSmartRatSwitchConnection(state);
            }
        }
    }

    /**
     * Reads the setting named preferred_network_mode followed by the subscription id (for example
     * preferred_network_mode2 for subscription 2). Falls back to the default subscription when the
     * slot has none, and to Phone.PREFERRED_NT_MODE when the setting is absent. Any nonzero test
     * mode returns 33 instead.
     */
    public int getPreferredNetworkMode(int phoneId)
    {
        int subId = getSubIdByPhoneId(phoneId);
        if (subId == -1) {
            subId = SubscriptionManager.getDefaultSubscriptionId();
        }
        int nwMode = Settings.Global.getInt(mContext.getContentResolver(),
                "preferred_network_mode"+ subId, Phone.PREFERRED_NT_MODE);
        if (mSwitchTestMode != 0) {
            nwMode = 33;
        }
        return nwMode;
    }

    public int getPreferredNetworkMode(){
        return getPreferredNetworkMode(getDefaultDataPhoneId());
    }

    /**
     * Falls back to 0 when the default data subscription maps to no slot within the phone count.
     */
    final int getDefaultDataPhoneId(){
        int phoneId = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
        if ((phoneId <= -1) || (phoneId >= TelephonyManager.getDefault().getPhoneCount())) {
            return 0;
        }
        return phoneId;
    }

    /**
     * Uses the first subscription for the slot, or -1 when there is none.
     */
    final int getSubIdByPhoneId(int phoneId){
        int subId = -1;
        int[] subIds = SubscriptionManager.getSubId(phoneId);
        if (subIds != null) {
            subId = subIds[0];
        }
        return subId;
    }

    /**
     * Returns the value DrsPhoneStateListener last stored, 0 to 4; phoneId is not range-checked.
     */
    public int getDataNetworkType(int phoneId)
    {
        return mDataNetworkTypes[phoneId];
    }

    public int getDataNetworkType(){
        return getDataNetworkType(getDefaultDataPhoneId());
    }

    public int getState(){
        return mSwitchState;
    }

    final void setLastSwitchMode(int mode){
        mLastSwitchMode = mode;
    }

    final void setSwitchTestMode(int testMode){
        mSwitchTestMode = testMode;
    }

    final void onDataNetworkTypeChange(int networkType){
        for ( smartRatSwitchEventListener listener : mSwitchEventListeners) {
            if (listener != null) {
                listener.onDataNetworkTypeChange(networkType);
            }
        }
    }

    /**
     * The set already ignores duplicates; the contains check does not change that.
     */
    public void addSmartRatSwitcherListener(smartRatSwitchEventListener listener) {
           if (!mSwitchEventListeners.contains(listener)) {
                mSwitchEventListeners.add(listener);
            }
    }

    /**
     * Reads persist.vendor.sss.ThrottlingTimer with 15 * 1000 = 15000 as the default; zero or a
     * negative value falls back to 1000, so -5 gives 1000.
     */
    public int getSwitchThrottlingTimer(){
        final int def_duration = 1000;
        int duration = mUtil.getSystemPropertiesInt("persist.vendor.sss.ThrottlingTimer",
                15 * def_duration);
        if (duration > 0) return duration;
        return def_duration;
    }

    /**
     * One-line summary used in DrsPhoneStateListener's log; returns "n/a" for null.
     */
    final String getServiceStateBrief(ServiceState paramServiceState){
        if (paramServiceState == null) {
            return "n/a";
        }
        return "voice=" + ServiceState.rilServiceStateToString(paramServiceState.getVoiceRegState())
                + ", data=" + ServiceState.rilServiceStateToString(paramServiceState.getDataRegState())
                + ", voice_type=" + TelephonyManager.getNetworkTypeName
                (paramServiceState.getVoiceNetworkType())
                + ", data_type=" + TelephonyManager.getNetworkTypeName
                (paramServiceState.getDataNetworkType())
                + ", nr state=" + paramServiceState.getNrState();
    }

    /**
     * Turns service-state changes for one subscription into the 0 to 4 data network type and, for
     * the default data phone, completes a pending switch. Does nothing when the state is null or
     * InformationUtil reports smart RAT switching disabled.
     */
    static class DrsPhoneStateListener extends PhoneStateListener {
        final SmartRatSwitcher smartRatSwitcher;

        DrsPhoneStateListener(SmartRatSwitcher paramSmartRatSwitcher) {
            smartRatSwitcher = paramSmartRatSwitcher;
        }

        public void onServiceStateChanged(ServiceState paramServiceState){
            if ((paramServiceState != null) && (smartRatSwitcher.mUtil.isSmartRatSwitchEnable())){
                // This mSubId is the field inherited from PhoneStateListener, not the switcher's
                // array, since a static nested class cannot reach outer instance fields.
                int phoneId = SubscriptionManager.getPhoneId(mSubId);
                Rlog.d("SmartRatSwitcher","DrsPhoneStateListener:" + " phoneId: " + phoneId
                        + " subId: " + mSubId
                        + " SST: " + smartRatSwitcher.getServiceStateBrief(paramServiceState));
                paramServiceState.getNetworkRegistrationInfoList();
                if ((phoneId <= -1) || (phoneId >= TelephonyManager.getDefault().getPhoneCount())) {
                    return;
                }
                int networkType = 0;
                // Maps the service state to this class's data type: NR gives 4; LTE or LTE_CA give
                // 3 when NR is connected, 2 when NR is not restricted, otherwise 1; anything else
                // gives 0.
                if (paramServiceState.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
                    networkType = 4;
                }else if ((paramServiceState.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_LTE_CA)
                        || (paramServiceState.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)) {
                    if (paramServiceState.getNrState() == NetworkRegistrationInfo.NR_STATE_CONNECTED) {
                        networkType = 3;
                    }else if (paramServiceState.getNrState()
                            == NetworkRegistrationInfo.NR_STATE_NOT_RESTRICTED){
                        networkType = 2;
                    }else {
                        networkType = 1;
                    }
                }
                Rlog.d("SmartRatSwitcher","onServiceStateChanged::DataNetworkType:" +
                        smartRatSwitcher.mDataNetworkTypes[phoneId]
                        + " newDataNetworkType: " + networkType
                        + " SwitchState:" + smartRatSwitcher.mSwitchState
                        + " SwitchRat:" + smartRatSwitcher.mSwitchRats[phoneId]);
                // Listeners hear only changes on the default data phone, but every slot's type is
                // stored, so a later change of data phone can report it.
                if ((phoneId == smartRatSwitcher.getDefaultDataPhoneId()) &&
                        (networkType != smartRatSwitcher.mDataNetworkTypes[phoneId])) {
                    smartRatSwitcher.onDataNetworkTypeChange(networkType);
                }
                smartRatSwitcher.mDataNetworkTypes[phoneId] = networkType;
                if (phoneId == smartRatSwitcher.getDefaultDataPhoneId()){
                    // Completes a pending switch only when the new type matches the request: rat 0
                    // with type 1 or 2, or rat 1 with type 3 or 4. A mismatch leaves state 5 and
                    // tells listeners nothing; for example, rat 1 while still on type 2 waits for
                    // the next service state.
                    if (smartRatSwitcher.mSwitchState == 5) {
                        int result;
                        if (((smartRatSwitcher.mSwitchRats[phoneId] == 0) &&
                                ((networkType == 1) || (networkType == 2)))
                                || ((smartRatSwitcher.mSwitchRats[phoneId] == 1) &&
                                ((networkType == 4) || (networkType == 3)))) {
                            result = 0;
                        }else{
                            result = 1;
                        }
                        if (result == 0) {
                            smartRatSwitcher.mSwitchState = 0;
                            for (smartRatSwitchEventListener listener
                                    : smartRatSwitcher.mSwitchEventListeners) {
                                    if (listener != null) {
                                    listener.onSmartRatSwitchResult(result);
                                }
                            }
                        }
                    }
                }
                // Shows the toast on each service state where data is in service on LTE and the NR
                // state is neither connected nor not restricted.
                if ((networkType == 1) &&
                        (paramServiceState.getDataRegState() == ServiceState.STATE_IN_SERVICE)) {
                    smartRatSwitcher.mUtil.showToast("4G only network!");
                }
            }
        }
    }

    /**
     * onDataNetworkTypeChange gets 0 to 4, onSmartRatSwitchResponse gets 0, 5 or 100, and
     * onSmartRatSwitchResult gets 0 for success or 1. onRrcConnectionState and
     * onSmartRatSwitchConnection get 0 or 1.
     */
    public static abstract interface smartRatSwitchEventListener {
        public abstract void onDataNetworkTypeChange(int networkType);
        public abstract void onSmartRatSwitchResponse(int result);
        public abstract void onSmartRatSwitchResult(int result);
        public abstract void onRrcConnectionState(int state);
        public abstract void onSmartRatSwitchConnection(int connected);
    }
}
