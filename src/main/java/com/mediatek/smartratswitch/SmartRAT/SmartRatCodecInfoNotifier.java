package com.mediatek.smartratswitch.SmartRAT;

import android.telephony.Rlog;

/** {@hide} */
public abstract class SmartRatCodecInfoNotifier {

    public static SmartRatCodecInfoNotifier getInstance() {
        // This log is intended to be shown whenever getInstance is invoked
        Rlog.e("SmaRtCdcInfNoti", "getInstance() sInstance = null");
        // Always returns null, so callers must handle a missing instance.
        return null;
    }

}
