package com.mediatek.smartratswitch.SmartRAT;

import android.os.AsyncResult;
import android.os.Message;
import android.os.WorkSource;

import com.android.internal.telephony.CommandException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the modem, kept by SmartRatSwitchRIL under its serial until the answer comes.
 */
public class RILRequest {
    private static final AtomicInteger sNextSerial = new AtomicInteger(0);

    int mSerial;
    int mRequest;
    Message mResult;

    static RILRequest obtain(int request, Message result, WorkSource workSource) {
        RILRequest rr = new RILRequest();
        rr.mSerial = sNextSerial.getAndIncrement();
        rr.mRequest = request;
        rr.mResult = result;
        return rr;
    }

    static void resetSerial() {
        sNextSerial.set(0);
    }

    String serialString() {
        return "[" + String.format("%04d", mSerial) + "]";
    }

    /**
     * Sends ret to the caller with the exception for the RIL errno.
     */
    void onError(int error, Object ret) {
        if (mResult != null) {
            AsyncResult.forMessage(mResult, ret, CommandException.fromRilErrno(error));
            mResult.sendToTarget();
            mResult = null;
        }
    }

    void release() {
        mResult = null;
    }
}
