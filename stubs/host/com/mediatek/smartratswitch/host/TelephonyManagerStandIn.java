package com.mediatek.smartratswitch.host;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android's TelephonyManager.listen that Robolectric's shadow leaves out: the listener
 * is stamped with the subscription of the TelephonyManager that it registers with.
 */
@Implements(TelephonyManager.class)
public class TelephonyManagerStandIn extends ShadowTelephonyManager {
    @Implementation
    @Override
    protected void listen(PhoneStateListener listener, int events) {
        ReflectionHelpers.setField(listener, "mSubId",
                (Integer) ReflectionHelpers.getField(realTelephonyManager, "mSubId"));
        super.listen(listener, events);
    }
}
