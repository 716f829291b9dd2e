package com.mediatek.smartratswitch.common;

import android.content.Context;

/**
 * Process-wide singleton that AppStatusProvider holds; it has no state of its own yet.
 */
public class SocketStatusProvider {
    private static SocketStatusProvider sInstance;

    public static synchronized SocketStatusProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SocketStatusProvider();
        }
        return sInstance;
    }
}
