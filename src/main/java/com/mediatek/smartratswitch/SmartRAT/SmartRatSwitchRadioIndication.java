/*
 * Receives unsolicited notices from the HIDL smart RAT switch interface and forwards them exactly
 * as the AIDL indication class does, to the same listener lists on SmartRatSwitchRIL. Listeners
 * therefore get identical payloads whichever service is connected. Each notice is logged first and
 * delivered only when its list has listeners.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.os.AsyncResult;
import android.telephony.Rlog;

import vendor.mediatek.hardware.mtkradioex.V3_0.ISmartRatSwitchRadioIndication;

public class SmartRatSwitchRadioIndication extends ISmartRatSwitchRadioIndication.Stub {
    private SmartRatSwitchRIL mRIL;

    public SmartRatSwitchRadioIndication(SmartRatSwitchRIL ril) {
        mRIL = ril;
    }

    /**
     * The payload is the state as an Integer; slot_id is not passed on.
     */
    public void smartRatSwitchInd(int slot_id, int state) {
        Rlog.d("SmartRatInd", "[UNSL]< RIL_UNSOL_SMART_RAT_SWITCH_INFO " + state);
        if (mRIL.mSmartRatSwitchInfoRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchInfoRegistrants.notifyRegistrants(
                                            new AsyncResult (null, state, null));
        }
    }

    /**
     * Sends {mtype, 1} for true and {mtype, 0} for false.
     */
    public void codecActiveInd(int slot_id, int mtype, boolean state) {
        Rlog.d("SmartRatInd", "codecActiveInd " + mtype + " " + state);
        int[] arg = {mtype, state ? 1 : 0};
        if (mRIL.mSmartRatSwitchCodecActiveRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecActiveRegistrants.notifyRegistrants(
                                    new AsyncResult (null, arg, null));
        }
    }

    /**
     * Sends {mtype, fps}, for example {1, 30}.
     */
    public void codecFpsInd(int slot_id, int mtype, int fps) {
        Rlog.d("SmartRatInd", "codecFpsInd " + mtype + " " + fps);
        int[] arg = {mtype, fps};
        if (mRIL.mSmartRatSwitchCodecFpsRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecFpsRegistrants.notifyRegistrants(
                                    new AsyncResult (null, arg, null));
        }
    }

    /**
     * Sends {mtype, width, height} in that order.
     */
    public void codecResolutionInd(int slot_id, int mtype, int width, int height) {
        Rlog.d("SmartRatInd", "codecResolutionInd " + mtype + " " + width + " " + height);
        int[] arg = {mtype, width, height};
        if (mRIL.mSmartRatSwitchCodecResolutionRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecResolutionRegistrants.notifyRegistrants(
                                               new AsyncResult (null, arg, null));
        }
    }

    /**
     * Same encoding as codecActiveInd: the boolean becomes 1 or 0 after mtype.
     */
    public void codecEmptyInd(int slot_id, int mtype, boolean state) {
        Rlog.d("SmartRatInd", "codecEmptyInd " + mtype + " " + state);
        int[] arg = {mtype, state ? 1 : 0};
        if (mRIL.mSmartRatSwitchCodecEmptyRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecEmptyRegistrants.notifyRegistrants(
                                            new AsyncResult (null, arg, null));
        }
    }
}
