/*
 * Delivers smart RAT switch responses from the radio HAL back to the pending request held by
 * SmartRatSwitchRIL. Each response callback first asks the RIL to match the response to its
 * request. When a request is found, it posts the result to the request's reply Message only if the
 * error is NONE. It then hands the request, response info and result to processResponseDone
 * whether or not the call succeeded.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.hardware.radio.V1_0.RadioError;
import android.hardware.radio.V1_0.RadioResponseInfo;
import android.os.AsyncResult;
import android.os.Message;

import vendor.mediatek.hardware.mtkradioex.V3_0.ISmartRatSwitchRadioResponse;

public class SmartRatSwitchRadioResponse extends ISmartRatSwitchRadioResponse.Stub {

    private SmartRatSwitchRIL mRIL;

    public SmartRatSwitchRadioResponse(SmartRatSwitchRIL ratRil) {
        mRIL = ratRil;
    }

    /**
     * A null Message means the caller wanted no reply; the exception slot stays null, so the
     * receiver of the Message sees success.
     */
    private void sendMessageResponse(Message msg, Object ret) {
        if (msg != null) {
            AsyncResult.forMessage(msg, ret, null);
            msg.sendToTarget();
        }
    }

    public void smartRatSwitchResponse(RadioResponseInfo responseInfo) {
        RILRequest rr = mRIL.processResponse(responseInfo);
        if (rr != null) {
            Object ret = responseInfo.error;
            if (responseInfo.error == RadioError.NONE) {
                sendMessageResponse(rr.mResult, ret);
            }
            mRIL.processResponseDone(rr, responseInfo, ret);
        }
    }

    public void getSmartRatSwitchResponse(RadioResponseInfo responseInfo, int rat) {
        RILRequest rr = mRIL.processResponse(responseInfo);
        if (rr != null) {
            Object ret = rat;
            if (responseInfo.error == RadioError.NONE) {
                sendMessageResponse(rr.mResult, ret);
            }
            mRIL.processResponseDone(rr, responseInfo, ret);
        }
    }

    @Override
    public void setSmartSceneSwitchResponse(RadioResponseInfo responseInfo) {
    }
}
