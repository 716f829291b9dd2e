/*
 * Receives unsolicited notices from the AIDL smart RAT switch interface and passes each to the
 * matching listener list on the owning SmartRatSwitchRIL. The info notice forwards its state as an
 * Integer, and each codec notice packs its media type first and its values after it into an int
 * array. The slot or SIM id argument is not passed on; each instance serves the one RIL given to
 * its constructor. A notice is logged first and delivered only when its list has listeners.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.os.AsyncResult;
import android.telephony.Rlog;

import vendor.mediatek.hardware.mtkradioex.smartratswitch.ISmartRatSwitchRadioIndication;

public class SmartRatSwitchRadioExIndication extends ISmartRatSwitchRadioIndication.Stub {
    private SmartRatSwitchRIL mRIL;

    public SmartRatSwitchRadioExIndication(SmartRatSwitchRIL ril) {
        mRIL = ril;
    }

    public void smartRatSwitchInd(int slotId, int state) {
        Rlog.d("SmartRatExInd", "[UNSL]< RIL_UNSOL_SMART_RAT_SWITCH_INFO " + state);
        if (mRIL.mSmartRatSwitchInfoRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchInfoRegistrants.notifyRegistrants(
                                            new AsyncResult (null, state, null));
        }
    }

    /**
     * The boolean becomes 1 or 0 after the type: codecActiveInd(0, 2, true) sends {2, 1}.
     */
    public void codecActiveInd(int simId, int mtype, boolean state) {
        Rlog.d("SmartRatExInd", "codecActiveInd " + mtype + " " + state);
        int[] arg = {mtype, state ? 1 : 0};
        if (mRIL.mSmartRatSwitchCodecActiveRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecActiveRegistrants.notifyRegistrants(
                                    new AsyncResult (null, arg, null));
        }
    }

    /**
     * Sends {mtype, fps}.
     */
    public void codecFpsInd(int simId, int mtype, int fps) {
        Rlog.d("SmartRatExInd", "codecFpsInd " + mtype + " " + fps);
        int[] arg = {mtype, fps};
        if (mRIL.mSmartRatSwitchCodecFpsRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecFpsRegistrants.notifyRegistrants(
                                    new AsyncResult (null, arg, null));
        }
    }

    /**
     * Sends {mtype, width, height}, so type 1 at 1280 by 720 gives {1, 1280, 720}.
     */
    public void codecResolutionInd(int simId, int mtype, int width, int height) {
        Rlog.d("SmartRatExInd", "codecResolutionInd " + mtype + " " + width + " " + height);
        int[] arg = {mtype, width, height};
        if (mRIL.mSmartRatSwitchCodecResolutionRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecResolutionRegistrants.notifyRegistrants(
                                               new AsyncResult (null, arg, null));
        }
    }

    /**
     * Same encoding as codecActiveInd.
     */
    public void codecEmptyInd(int simId, int mtype, boolean state) {
        Rlog.d("SmartRatExInd", "codecEmptyInd " + mtype + " " + state);
        int[] arg = {mtype, state ? 1 : 0};
        if (mRIL.mSmartRatSwitchCodecEmptyRegistrants.size() != 0) {
            mRIL.mSmartRatSwitchCodecEmptyRegistrants.notifyRegistrants(
                                            new AsyncResult (null, arg, null));
        }
    }

    /**
     * Reports the fixed interface hash this stub implements.
     */
    @Override
    public String getInterfaceHash() {
        return "b9bfcf6a1d07eb6465af9664f5d5c5f3404c4e3c";
    }

    @Override
    public int getInterfaceVersion() {
        return 1;
    }
}
