package com.mediatek.smartratswitch.host;

import android.os.Binder;
import android.os.IBinder;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISub;

/**
 * Stand-in for the system's subscription service ("isub"), which Robolectric lacks on this SDK: a
 * subscription's phone is the SIM slot that it is active in.
 */
public class SubscriptionServiceStandIn extends ISub.Default {
    private final Binder mBinder = new Binder();

    /** TelephonyManager links to the service's death before it keeps it. */
    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public int getPhoneId(int subId) {
        return SubscriptionManager.getSlotIndex(subId);
    }
}
