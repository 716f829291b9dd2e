package com.mediatek.smartratswitch.host;

import android.os.Handler;
import android.os.IBinder;
import android.os.IHwBinder;
import android.os.Looper;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendor.mediatek.hardware.mtkradioex.V3_0.IMtkRadioEx;
import vendor.mediatek.hardware.mtkradioex.network.IMtkRadioExNetwork;
import vendor.mediatek.hardware.mtkradioex.smartratswitch.ISmartRatSwitchRadioIndication;
import vendor.mediatek.hardware.mtkradioex.smartratswitch.ISmartRatSwitchRadioResponse;

/**
 * Stand-in for one SIM slot's modem, serving the vendor's AIDL network service and its HIDL radio
 * extension as a device would. It keeps the rat last set for each mode and an RRC state, answers
 * every request on the main looper with the request's serial, and can do what a device does by
 * itself: change the RRC state, send codec indications, refuse requests and die.
 */
public class ModemStandIn {
    public static final int MODE_RRC_STATE = 9;

    final int mPhoneId;
    /** Rat last set, by mode. */
    public final Map<Integer, Integer> rats = new HashMap<>();
    public int rrcState;
    /** RadioError for the next requests, 0 to answer them. */
    public int refuseWith;
    /** When set, requests are taken and never answered, as by a hung modem. */
    public boolean silent;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ISmartRatSwitchRadioResponse mAidlResponse;
    private ISmartRatSwitchRadioIndication mAidlIndication;
    private vendor.mediatek.hardware.mtkradioex.V3_0.ISmartRatSwitchRadioResponse mHidlResponse;
    private vendor.mediatek.hardware.mtkradioex.V3_0.ISmartRatSwitchRadioIndication mHidlIndication;
    private final List<IBinder.DeathRecipient> mBinderRecipients = new ArrayList<>();
    private final Map<IHwBinder.DeathRecipient, Long> mHidlRecipients = new HashMap<>();

    public final IMtkRadioExNetwork.Stub aidl = new IMtkRadioExNetwork.Stub() {
        @Override
        public void setResponseFunctionsSmartRatSwitch(ISmartRatSwitchRadioResponse response,
                ISmartRatSwitchRadioIndication indication) {
            mAidlResponse = response;
            mAidlIndication = indication;
        }

        @Override
        public void smartRatSwitch(int serial, int mode, int rat, int extra) {
            set(serial, mode, rat);
        }

        @Override
        public void getSmartRatSwitch(int serial, int mode, int extra) {
            get(serial, mode);
        }

        // The framework's own Binder.linkToDeath does nothing for an in-process object, since such
        // an object cannot die. Here each recipient is recorded so that die() can call it.
        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            mBinderRecipients.add(recipient);
        }

        // Binder's own unlinkToDeath always returns true. This one returns false for a recipient
        // that was never linked.
        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return mBinderRecipients.remove(recipient);
        }
    };

    public final IMtkRadioEx hidl = new IMtkRadioEx() {
        @Override
        public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
            mHidlRecipients.put(recipient, cookie);
            return true;
        }

        @Override
        public void setResponseFunctionsSmartRatSwitch(
                vendor.mediatek.hardware.mtkradioex.V3_0.ISmartRatSwitchRadioResponse response,
                vendor.mediatek.hardware.mtkradioex.V3_0.ISmartRatSwitchRadioIndication indication) {
            mHidlResponse = response;
            mHidlIndication = indication;
        }

        @Override
        public void smartRatSwitch(int serial, int mode, int rat) {
            set(serial, mode, rat);
        }

        @Override
        public void getSmartRatSwitch(int serial, int mode) {
            get(serial, mode);
        }
    };

    public ModemStandIn(int phoneId) {
        mPhoneId = phoneId;
    }

    public String aidlName() {
        return IMtkRadioExNetwork.DESCRIPTOR + "/slot" + (mPhoneId + 1);
    }

    /** Declares the AIDL service; it answers once published. */
    public void declareAidl() {
        ShadowServiceManager.setServiceDeclaredOrNot(aidlName(), true);
    }

    public void publishAidl() {
        ShadowServiceManager.addBinderService(aidlName(), IMtkRadioExNetwork.class, aidl);
        declareAidl();
    }

    public void registerHidl() {
        hidl.registerAsService("mtkSmartRatSwitch" + (mPhoneId + 1));
    }

    private void set(int serial, int mode, int rat) {
        int error = refuseWith;
        if (error == 0) {
            rats.put(mode, rat);
        }
        answer(serial, error, null);
        if (error == 0 && mode >= 4) {
            indicate(0x10);
        }
    }

    private void get(int serial, int mode) {
        int value = mode == MODE_RRC_STATE ? rrcState : rats.getOrDefault(mode, 0);
        answer(serial, refuseWith, value);
    }

    private void answer(int serial, int error, Integer value) {
        if (silent) {
            return;
        }
        mHandler.post(() -> {
            if (mAidlResponse != null) {
                android.hardware.radio.RadioResponseInfo info =
                        new android.hardware.radio.RadioResponseInfo();
                info.serial = serial;
                info.error = error;
                if (value == null) {
                    mAidlResponse.smartRatSwitchResponse(info);
                } else {
                    mAidlResponse.getSmartRatSwitchResponse(info, value);
                }
            } else if (mHidlResponse != null) {
                android.hardware.radio.V1_0.RadioResponseInfo info =
                        new android.hardware.radio.V1_0.RadioResponseInfo();
                info.serial = serial;
                info.error = error;
                if (value == null) {
                    mHidlResponse.smartRatSwitchResponse(info);
                } else {
                    mHidlResponse.getSmartRatSwitchResponse(info, value);
                }
            }
        });
    }

    /** A smart RAT switch indication: 0x10 a switch result, 0x20 an RRC report. */
    public void indicate(int state) {
        mHandler.post(() -> {
            if (mAidlIndication != null) {
                mAidlIndication.smartRatSwitchInd(mPhoneId, state);
            } else if (mHidlIndication != null) {
                mHidlIndication.smartRatSwitchInd(mPhoneId, state);
            }
        });
    }

    /** The RRC state changes; reported for FDD. */
    public void changeRrcState(int state) {
        rrcState = state;
        indicate(0x20 | 0x4 | state);
    }

    /** The four codec indications for one media type. */
    public void codecIndications(int mtype, boolean active, int fps, int width, int height,
            boolean empty) {
        mHandler.post(() -> {
            if (mAidlIndication != null) {
                mAidlIndication.codecActiveInd(mPhoneId, mtype, active);
                mAidlIndication.codecFpsInd(mPhoneId, mtype, fps);
                mAidlIndication.codecResolutionInd(mPhoneId, mtype, width, height);
                mAidlIndication.codecEmptyInd(mPhoneId, mtype, empty);
            } else if (mHidlIndication != null) {
                mHidlIndication.codecActiveInd(mPhoneId, mtype, active);
                mHidlIndication.codecFpsInd(mPhoneId, mtype, fps);
                mHidlIndication.codecResolutionInd(mPhoneId, mtype, width, height);
                mHidlIndication.codecEmptyInd(mPhoneId, mtype, empty);
            }
        });
    }

    /** The modem process dies: every death recipient is told; the service comes back as it was. */
    public void die() {
        mAidlResponse = null;
        mAidlIndication = null;
        mHidlResponse = null;
        mHidlIndication = null;
        // A real dead binder drops its recipients once it has told them. These AIDL recipients
        // stay linked, so a later die() calls them again. Only the HIDL recipients are dropped
        // below.
        for (IBinder.DeathRecipient recipient : new ArrayList<>(mBinderRecipients)) {
            recipient.binderDied();
        }
        for (Map.Entry<IHwBinder.DeathRecipient, Long> e : new HashMap<>(mHidlRecipients).entrySet()) {
            e.getKey().serviceDied(e.getValue());
        }
        mHidlRecipients.clear();
    }
}
