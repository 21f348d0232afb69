package com.brilanix.android.nadeuli.util;

import android.content.Context;
import android.net.ConnectivityManager;

public abstract class ServiceHelper {

    public static abstract class ServiceChecker {
        /** The active network, or null when the device is offline. */
        public static Object getStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        }
    }
}
