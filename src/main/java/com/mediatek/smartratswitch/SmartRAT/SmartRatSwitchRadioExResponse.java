/*
 * Handles AIDL replies to the two smart RAT switch requests. Each reply finds its pending request
 * by serial through processExResponse and delivers the payload to the request's Message only on
 * success. processExResponseDone then logs it, reports any error and releases it, and a reply for
 * an unknown serial is dropped.
 */
package com.mediatek.smartratswitch.SmartRAT;

import android.hardware.radio.RadioResponseInfo;
import android.os.AsyncResult;
import android.os.Message;

import vendor.mediatek.hardware.mtkradioex.smartratswitch.ISmartRatSwitchRadioResponse;

public class SmartRatSwitchRadioExResponse extends ISmartRatSwitchRadioResponse.Stub {
    private SmartRatSwitchRIL mRIL;

    public SmartRatSwitchRadioExResponse(SmartRatSwitchRIL ril) {
        mRIL = ril;
    }

    /**
     * A request made without a Message gets no reply; otherwise the result is attached with no
     * exception and sent.
     */
    private void sendMessageResponse(Message msg, Object ret) {
        if (msg != null) {
            AsyncResult.forMessage(msg, ret, null);
            msg.sendToTarget();
        }
    }

    /**
     * On success the payload is the error code itself, so the caller receives Integer 0.
     */
    public void smartRatSwitchResponse(RadioResponseInfo responseInfo) {
        RILRequest rr = mRIL.processExResponse(responseInfo);
        int error;
        if (rr != null) {
            if ((error = responseInfo.error) == 0) {
                sendMessageResponse(rr.mResult, error);
            }
            mRIL.processExResponseDone(rr, responseInfo, error);
        }
    }

    /**
     * The state is delivered on success and is also passed to onError on failure.
     */
    public void getSmartRatSwitchResponse(RadioResponseInfo responseInfo, int state) {
        RILRequest rr = mRIL.processExResponse(responseInfo);
        if (rr != null) {
            if (responseInfo.error == 0) {
                sendMessageResponse(rr.mResult, state);
            }
            mRIL.processExResponseDone(rr, responseInfo, state);
        }
    }

    public void setSmartSceneSwitchResponse(RadioResponseInfo responseInfo) {
    }

    @Override
    public String getInterfaceHash() {
        return "b9bfcf6a1d07eb6465af9664f5d5c5f3404c4e3c";
    }

    @Override
    public int getInterfaceVersion() {
        return 1;
    }
}
