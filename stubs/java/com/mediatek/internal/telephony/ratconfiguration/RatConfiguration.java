package com.mediatek.internal.telephony.ratconfiguration;

import android.os.SystemProperties;

/**
 * Stand-in for the device's RAT configuration: NR is supported when the system property
 * ro.vendor.nr_support is 1, which a run sets.
 */
public class RatConfiguration {
    public static boolean isNrSupported() {
        return SystemProperties.getInt("ro.vendor.nr_support", 0) == 1;
    }
}
