/*
 * Keeps one phone slot's connection to the vendor radio extension service and sends the two smart
 * RAT switch requests through it. getMtkRadioExProxy prefers the declared AIDL network service and
 * falls back to the HIDL service. Both request methods call it first, then send over whichever
 * proxy is set. Each request waits in mRequestList under its serial until a response object
 * removes it with processResponse or processExResponse and finishes it with the matching Done
 * method. Death notices and failed connects reach the handler, where a cookie check decides
 * whether to drop both proxies, fail pending requests and reconnect.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.content.Context;
import android.hardware.radio.V1_0.RadioResponseInfo;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.IBinder;
import android.os.IHwBinder;
import android.os.Message;
import android.os.Registrant;
import android.os.RegistrantList;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.WorkSource;
import android.telephony.Rlog;
import android.telephony.SubscriptionManager;
import android.util.SparseArray;

import com.android.internal.telephony.CommandException;

import java.util.concurrent.atomic.AtomicLong;

import vendor.mediatek.hardware.mtkradioex.V3_0.IMtkRadioEx;
import vendor.mediatek.hardware.mtkradioex.network.IMtkRadioExNetwork;

public class SmartRatSwitchRIL {
    /**
     * HIDL proxy, set only when the AIDL lookup yields no binder; volatile, so a write on one
     * thread is seen by readers on others.
     */
    volatile IMtkRadioEx mRadioProxyMtk;
    /**
     * AIDL proxy, preferred when sending; after any connect attempt at most one of the two proxies
     * is set.
     */
    volatile IMtkRadioExNetwork mRadioNetworkProxy = null;

    /**
     * Per-slot HIDL instance names; mPhoneId indexes this array and the AIDL one, so it must be 0
     * to 3 or the first connect throws.
     */
    private static final String[] HIDL_SERVICE_NAME_MTK = {
            "mtkSmartRatSwitch1", "mtkSmartRatSwitch2", "mtkSmartRatSwitch3", "mtkSmartRatSwitch4"
    };

    /**
     * Indexed by mPhoneId as well, with as many slots as the HIDL one.
     */
    private static final String[] AIDL_SERVICE_NAME_MTK = {
            "slot1", "slot2", "slot3", "slot4"
    };

    /**
     * Carries both real death notices and the delayed retry after a failed connect; either way the
     * handler resets only when the carried cookie still matches.
     */
    private static final int MESSAGE_SET_RADIO_PROXY_SMART_RAT_SWITCH_DEAD = 1;
    private static final int MESSAGE_RANDOM_RIL_SERVICE_SW = 3;
    /**
     * Wait before the reset-and-reconnect cycle when neither proxy could be obtained.
     */
    private static final long SERVICE_CONNECTION_DELAY_MILLIS = 4000;
    /**
     * Error code given to CommandException.fromRilErrno when failing callers and pending requests.
     */
    private static final int RADIO_NOT_AVAILABLE = 1;

    /**
     * Request codes stored in each RILRequest; in this class they only name requests in logs
     * through requestToString.
     */
    private static final int RIL_REQUEST_FOO = 0;
    private static final int RIL_REQUEST_SMART_RAT_SWITCH = 1;
    private static final int RIL_REQUEST_GET_SMART_RAT_SWITCH = 2;

    /**
     * Pending requests keyed by serial; every access in this class locks the array itself.
     */
    private SparseArray<RILRequest> mRequestList = new SparseArray<>();
    private int mPhoneId;
    /**
     * Attributes each request to this app's uid and package name.
     */
    protected WorkSource mRILDefaultWorkSource;

    private SmartRatSwitchRadioProxyDeathRecipient mRadioProxyDeathRecipient;
    /**
     * Generation counter for the current connection: each link and each reset increments it, so a
     * death message carrying an older value is ignored.
     */
    final AtomicLong mRadioProxyCookie;

    private SmartRatSwitchRadioResponse mRadioResponse;
    private SmartRatSwitchRadioIndication mRadioIndication;
    private SmartRatSwitchRadioExResponse mRadioExResponse;
    private SmartRatSwitchRadioExIndication mRadioExIndication;

    /**
     * Last connection state; written only by updateConnectionState.
     */
    private boolean mIsConnected = false;
    /**
     * Set once the AIDL name is found declared and never cleared, so later connects stay on the
     * AIDL path.
     */
    private boolean mUseAidl = false;

    private final BinderServiceDeathRecipient mBinderServiceDeathRecipient;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread
     * constructing this object, which must have one.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_SET_RADIO_PROXY_SMART_RAT_SWITCH_DEAD: {
                    Long cookie = (Long) msg.obj;
                    // Example: a HIDL connect links with cookie 1, and the service dies and posts
                    // 1, which matches. The reset then moves the counter to 2 and the reconnect
                    // links with 3, so a late notice still carrying 1 fails this test.
                    if (cookie == mRadioProxyCookie.get()) {
                        resetProxyAndRequestList();
                    }
                    break;
                }

                case MESSAGE_RANDOM_RIL_SERVICE_SW: {
                    // Drop any other pending retry before trying again
                    removeMessages(MESSAGE_RANDOM_RIL_SERVICE_SW);
                    // Null means there is no caller to fail if this retry also finds nothing.
                    getMtkRadioExProxy(null);
                    break;
                }

                default:
                    Rlog.d("SwitchRIL", "Unhandled message with number: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Fired by the two indication objects, one list per kind of notice; the info list is filled
     * through registerForSmartRatSwitchInfoChanged.
     */
    protected RegistrantList mSmartRatSwitchInfoRegistrants = new RegistrantList();
    protected RegistrantList mSmartRatSwitchRrcStateRegistrants = new RegistrantList();
    protected RegistrantList mSmartRatSwitchCodecActiveRegistrants = new RegistrantList();
    protected RegistrantList mSmartRatSwitchCodecFpsRegistrants = new RegistrantList();
    protected RegistrantList mSmartRatSwitchCodecResolutionRegistrants = new RegistrantList();
    protected RegistrantList mSmartRatSwitchCodecEmptyRegistrants = new RegistrantList();
    /**
     * Receives a Boolean payload from updateConnectionState and registerForConnectionStateChanged.
     */
    protected RegistrantList mConnectionStateRegistrants = new RegistrantList();

    /**
     * HIDL death recipient: serviceDied gets the cookie given at link time and forwards it, so the
     * reset runs on the handler thread and only for the current link.
     */
    final class SmartRatSwitchRadioProxyDeathRecipient implements IHwBinder.DeathRecipient {
         final SmartRatSwitchRIL ril;

         SmartRatSwitchRadioProxyDeathRecipient(SmartRatSwitchRIL ril) {
             this.ril = ril;
         }

         @Override
         public void serviceDied(long cookie) {
             // Deal with service going away
             ril.mHandler.sendMessage(ril.mHandler.obtainMessage(MESSAGE_SET_RADIO_PROXY_SMART_RAT_SWITCH_DEAD, cookie));
         }
    }

    /**
     * Death recipient class for monitoring AIDL service.
     */
    final class BinderServiceDeathRecipient implements IBinder.DeathRecipient {
        /**
         * Binder currently watched; null means nothing is linked.
         */
        private IBinder mBinder;
        final SmartRatSwitchRIL ril;

        BinderServiceDeathRecipient(SmartRatSwitchRIL ril) {
            this.ril = ril;
        }

        /**
         * A null binder is ignored. Linking advances the shared cookie, so death messages queued
         * for an earlier connection no longer match.
         */
        public void linkToDeath(IBinder binder) throws RemoteException {
            if (binder == null) return;
            mBinder = binder;
            mBinder.linkToDeath(this, (int) ril.mRadioProxyCookie.incrementAndGet());
        }

        /**
         * Synchronized and null-checked, so binderDied and the reset that follows it unlink only
         * once; the second call does nothing.
         */
        public synchronized void unlinkToDeath() {
            if (mBinder != null) {
                mBinder.unlinkToDeath(this, 0);
                mBinder = null;
            }
        }

        /**
         * Posts the cookie current at death time, which matches unless a reset or new link has
         * happened since.
         */
        @Override
        public void binderDied() {
            // Deal with service going away
            ril.mHandler.sendMessage(ril.mHandler.obtainMessage(
                    MESSAGE_SET_RADIO_PROXY_SMART_RAT_SWITCH_DEAD, ril.mRadioProxyCookie.get()));
            unlinkToDeath();
        }
    }

    /**
     * All four callback objects are built before connecting because getMtkRadioExProxy registers
     * them with the service; the first connect attempt runs here.
     */
    public SmartRatSwitchRIL(Context context, int phoneId) {
        mPhoneId = phoneId;
        mRadioProxyDeathRecipient = new SmartRatSwitchRadioProxyDeathRecipient(this);
        mRadioProxyCookie = new AtomicLong(0);
        mRILDefaultWorkSource = new WorkSource(context.getApplicationInfo().uid,
                context.getPackageName());

        mRadioResponse = new SmartRatSwitchRadioResponse(this);
        mRadioIndication = new SmartRatSwitchRadioIndication(this);
        mRadioExResponse = new SmartRatSwitchRadioExResponse(this);
        mRadioExIndication = new SmartRatSwitchRadioExIndication(this);

        mBinderServiceDeathRecipient = new BinderServiceDeathRecipient(this);
        getMtkRadioExProxy(null);
    }

    /**
     * In HIDL mode the service counts as ready; in AIDL mode it is ready only once checkService
     * finds it published, a lookup that returns without waiting.
     */
    private boolean isRildReady() {
        boolean ready = true;

        if (!mUseAidl) return ready;

        String aidlName = IMtkRadioExNetwork.DESCRIPTOR + "/" + AIDL_SERVICE_NAME_MTK[mPhoneId];
        ready = ServiceManager.checkService(aidlName) != null;
        return ready;
    }

    /**
     * Connects to the AIDL network service, falling back to the HIDL service;
     * fails the given message and schedules a retry if neither is available.
     */
    final void getMtkRadioExProxy(Message result) {
        // Does nothing while either proxy is set, so callers may invoke it before every request;
        // result is then left untouched.
        if (mRadioNetworkProxy == null && mRadioProxyMtk == null) {
            String descriptor = IMtkRadioExNetwork.DESCRIPTOR;
            String aidlName = descriptor + "/" + AIDL_SERVICE_NAME_MTK[mPhoneId];

            // When the name is not declared, the lookup below returns no binder and the HIDL
            // service is tried instead.
            if (!mUseAidl) {
                if (ServiceManager.isDeclared(aidlName)) {
                    mUseAidl = true;
                }
            }
            boolean ready = isRildReady();
            Rlog.d("SwitchRIL", "getMtkRadioExProxy mUseAidl = " + mUseAidl + ", ready=" + ready);

            // Fails the caller's message and retries in 1000 ms through the handler, skipping both
            // the fallback and the 4000 ms failure path below.
            if (mUseAidl && !ready) {
                if (result != null) {
                    AsyncResult.forMessage(result, null,
                                               CommandException.fromRilErrno(RADIO_NOT_AVAILABLE));
                    result.sendToTarget();
                }
                // The AIDL service is declared but not published yet; check again later
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(MESSAGE_RANDOM_RIL_SERVICE_SW), 1000);
                return;
            }

            try {
                // Waits for the declared service; in AIDL mode isRildReady has just found it
                // published.
                IBinder binder = ServiceManager.waitForDeclaredService(aidlName);
                Rlog.d("SwitchRIL", "getMtkRadioExProxy name:" + descriptor + "/" +
                        AIDL_SERVICE_NAME_MTK[mPhoneId]);
                if (binder != null) {
                    mRadioNetworkProxy = IMtkRadioExNetwork.Stub.asInterface(binder);
                }
                Rlog.d("SwitchRIL", "aidl getMtkRadioExProxy = " + mRadioNetworkProxy);

                if (mRadioNetworkProxy != null) {
                    // Linking advances the cookie, then the response and indication objects are
                    // registered, and only after both does the state become connected.
                    mBinderServiceDeathRecipient.linkToDeath(mRadioNetworkProxy.asBinder());
                    mRadioNetworkProxy.setResponseFunctionsSmartRatSwitch(mRadioExResponse, mRadioExIndication);
                    updateConnectionState(true);
                } else {
                    try {
                        mRadioProxyMtk = IMtkRadioEx.getService(HIDL_SERVICE_NAME_MTK[mPhoneId], false);
                        Rlog.d("SwitchRIL", "hidl getMtkRadioExProxy = " + mRadioProxyMtk);
                        if (mRadioProxyMtk != null) {
                            mRadioProxyMtk.linkToDeath(mRadioProxyDeathRecipient,
                                    mRadioProxyCookie.incrementAndGet());
                            mRadioProxyMtk.setResponseFunctionsSmartRatSwitch(
                                    mRadioResponse, mRadioIndication);
                            updateConnectionState(true);
                        } else {
                            updateConnectionState(false);
                            Rlog.d("SwitchRIL", "getMtkRadioExProxy: mRadioProxyMtk == null");
                        }
                    }
                    catch (RemoteException | RuntimeException e) {
                        mRadioProxyMtk = null;
                        updateConnectionState(false);
                        Rlog.d("SwitchRIL", "MtkRadioProxy getService/setResponseFunctions: " + e);
                    }
                }
            } catch (RemoteException e) {
                mRadioNetworkProxy = null;
                mRadioProxyMtk = null;
                updateConnectionState(false);
                Rlog.d("SwitchRIL", "getMtkRadioExNetworkProxy: mRadioNetworkProxy == null");
            }

            // Example: at cookie 5 with no service, the caller gets RADIO_NOT_AVAILABLE and a
            // death message carrying 5 is posted. After 4000 ms it still matches, so the handler
            // resets and tries again, repeating until a proxy is obtained. If a request connects
            // first, the cookie has moved and the message is ignored.
            if (mRadioNetworkProxy == null && mRadioProxyMtk == null) {
                if (result != null) {
                    AsyncResult.forMessage(result, null,
                                               CommandException.fromRilErrno(RADIO_NOT_AVAILABLE));
                    result.sendToTarget();
                }
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(
                                MESSAGE_SET_RADIO_PROXY_SMART_RAT_SWITCH_DEAD, mRadioProxyCookie.get()),
                                SERVICE_CONNECTION_DELAY_MILLIS);
            }
        }
    }

    /**
     * Fails every pending request with the given error through onError, releases it and empties
     * the list, all under the list lock.
     */
    private void clearRequestList(int error) {
        synchronized (mRequestList) {
            RILRequest rr;
            int count = mRequestList.size();
            for (int i = 0; i < count; i++) {
                rr = mRequestList.valueAt(i);
                rr.onError(error, null);
                rr.release();
            }
            mRequestList.clear();
        }
    }

    /**
     * Runs on the handler thread for death notices and retries, and on the caller's thread when a
     * send throws. If SubscriptionManager rejects the phone id, the reconnect is skipped and both
     * proxies stay null until a request calls getMtkRadioExProxy.
     */
    final void resetProxyAndRequestList() {
        Rlog.d("SwitchRIL", "resetProxyAndRequestList");

        // The reconnect below links again, so the old link goes first.
        mBinderServiceDeathRecipient.unlinkToDeath();
        mRadioNetworkProxy = null;
        mRadioProxyMtk = null;
        updateConnectionState(false);

        // increment the cookie so that death notification can be ignored
        mRadioProxyCookie.incrementAndGet();

        RILRequest.resetSerial();
        // Fail all pending requests
        clearRequestList(RADIO_NOT_AVAILABLE);

        if (SubscriptionManager.isValidPhoneId(mPhoneId)) {
            getMtkRadioExProxy(null);
        }
    }

    /**
     * Removing the entry means a second response with the same serial finds nothing and is logged
     * as unexpected.
     */
    private RILRequest findAndRemoveRequestFromList(int serial) {
        RILRequest rr = null;
        synchronized (mRequestList) {
            rr = mRequestList.get(serial);
            if (rr != null) {
                mRequestList.remove(serial);
            }
        }

        return rr;
    }

    /**
     * First half of handling a response of the HIDL info type, with processResponseDone finishing
     * it; returns null, after logging, for a serial not in the list.
     */
    public RILRequest processResponse(RadioResponseInfo responseInfo) {
        int serial = responseInfo.serial;
        int error = responseInfo.error;
        RILRequest rr = findAndRemoveRequestFromList(serial);

        if (rr == null) {
            Rlog.d("SwitchRIL", "processResponse: Unexpected response! serial: " + serial + " error: " + error);
        }

        return rr;
    }

    /**
     * Logs the outcome and, on a nonzero error, passes the error and ret to rr.onError; the
     * request is released in both cases.
     */
    public void processResponseDone(RILRequest rr, RadioResponseInfo responseInfo, Object ret) {
        if (rr == null) {
            Rlog.d("SwitchRIL", "processResponseDone: Unexpected response! [Phone" + mPhoneId + "] error " + responseInfo.error);
            return;
        }

        if (responseInfo.error == 0) {
            Rlog.d("SwitchRIL", rr.serialString() + "< " + requestToString(rr.mRequest) + " [Phone" + mPhoneId + "]");
        } else {
            Rlog.d("SwitchRIL", rr.serialString() + "< " + requestToString(rr.mRequest) + " [Phone" + mPhoneId + "] error " + responseInfo.error);
            rr.onError(responseInfo.error, ret);
        }
        rr.release();
   }

    /**
     * Same lookup as processResponse for the AIDL info type, used by
     * SmartRatSwitchRadioExResponse.
     */
    public RILRequest processExResponse(android.hardware.radio.RadioResponseInfo responseInfo) {
        int serial = responseInfo.serial;
        int error = responseInfo.error;
        RILRequest rr = findAndRemoveRequestFromList(serial);

        if (rr == null) {
            Rlog.d("SwitchRIL", "processExResponse: Unexpected response! serial: " + serial + " error: " + error);
        }

        return rr;
    }

    /**
     * AIDL counterpart of processResponseDone; success delivery is left to the caller, so this
     * only logs, reports errors and releases.
     */
    public void processExResponseDone(RILRequest rr, android.hardware.radio.RadioResponseInfo responseInfo, Object ret) {
        if (rr == null) {
            Rlog.d("SwitchRIL", "processExResponseDone: Unexpected response! [Phone" + mPhoneId + "] error " + responseInfo.error);
            return;
        }

        if (responseInfo.error == 0) {
            Rlog.d("SwitchRIL", rr.serialString() + "< " + requestToString(rr.mRequest) + " [Phone" + mPhoneId + "]");
        } else {
            Rlog.d("SwitchRIL", rr.serialString() + "< " + requestToString(rr.mRequest) + " [Phone" + mPhoneId + "] error " + responseInfo.error);
            rr.onError(responseInfo.error, ret);
        }
        rr.release();
   }

    /**
     * The request is stored before it is sent, so a fast response can still find it by serial.
     */
    private RILRequest obtainRequest(int request, Message result, WorkSource workSource) {
        RILRequest rr = RILRequest.obtain(request, result, workSource);
        synchronized (mRequestList) {
            mRequestList.append(rr.mSerial, rr);
        }
        return rr;
    }

    private String requestToString(int request) {
     switch(request) {
         case RIL_REQUEST_FOO: return "RIL_REQUEST_FOO";
         case RIL_REQUEST_SMART_RAT_SWITCH: return "RIL_REQUEST_SMART_RAT_SWITCH";
         case RIL_REQUEST_GET_SMART_RAT_SWITCH: return "RIL_REQUEST_GET_SMART_RAT_SWITCH";
         default: return "<unknown request>";
     }
   }

    /**
     * The listener's payload is the Integer state from either indication object.
     */
    public void registerForSmartRatSwitchInfoChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant (h, what, obj);
        mSmartRatSwitchInfoRegistrants.add(r);
    }

    public void unregisterForSmartRatSwitchInfoChanged(Handler h) {
        mSmartRatSwitchInfoRegistrants.remove(h);
    }

    /**
     * If no proxy can be obtained, getMtkRadioExProxy has already failed result, so returning here
     * avoids a second reply. The AIDL call takes one more trailing argument than the HIDL one.
     */
    public void smartRatSwitch(int rat_mode, int rat, Message result) {
        RILRequest rr;

        getMtkRadioExProxy(result);
        if (mRadioNetworkProxy == null && mRadioProxyMtk == null) return;

        rr = obtainRequest(RIL_REQUEST_SMART_RAT_SWITCH, result, mRILDefaultWorkSource);
        Rlog.d("SwitchRIL", rr.serialString() + "> "
              + requestToString(rr.mRequest)
              + " mode " + rat_mode
              + " rat " + rat);

        try {
            if (mRadioNetworkProxy != null) {
                mRadioNetworkProxy.smartRatSwitch(rr.mSerial, rat_mode, rat, 7);
            } else {
                mRadioProxyMtk.smartRatSwitch(rr.mSerial, rat_mode, rat);
            }
        } catch(RemoteException | RuntimeException e) {
            resetProxyAndRequestList();
        }
    }

    /**
     * Same flow as smartRatSwitch; the state arrives later through the response object matched by
     * serial.
     */
    public void getSmartRatSwitch(int rat_mode, Message result) {
        RILRequest rr;

        getMtkRadioExProxy(result);
        if (mRadioNetworkProxy == null && mRadioProxyMtk == null) return;

        rr = obtainRequest(RIL_REQUEST_GET_SMART_RAT_SWITCH, result, mRILDefaultWorkSource);
        Rlog.d("SwitchRIL", rr.serialString() + "> "
              + requestToString(rr.mRequest)
              + " mode " + rat_mode);

        try {
            if (mRadioNetworkProxy != null) {
                mRadioNetworkProxy.getSmartRatSwitch(rr.mSerial, rat_mode, 7);
            } else {
                mRadioProxyMtk.getSmartRatSwitch(rr.mSerial, rat_mode);
            }
        } catch(RemoteException | RuntimeException e) {
            resetProxyAndRequestList();
        }
    }

    /**
     * The new listener is told the current state at once instead of waiting for the next change.
     */
    public void registerForConnectionStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mConnectionStateRegistrants.add(r);

        r.notifyRegistrant(new AsyncResult(null, mIsConnected, null));
    }

    public void unregisterForConnectionStateChanged(Handler h) {
        mConnectionStateRegistrants.remove(h);
    }

    /**
     * The state is recorded even with no listeners, so a later registration sees it. Listeners
     * hear only real changes, so repeated failed connects send a single false.
     */
    private void updateConnectionState(boolean connected) {
        boolean oldConnectedState = mIsConnected;
        mIsConnected = connected;

        if (mConnectionStateRegistrants.size() == 0
                || mIsConnected == oldConnectedState) {
           return;
        }

        mConnectionStateRegistrants.notifyRegistrants(
                new AsyncResult(null, connected, null));
    }
}
