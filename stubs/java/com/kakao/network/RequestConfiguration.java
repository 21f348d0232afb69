// Stand-in for com.kakao.network.RequestConfiguration (old Kakao SDK): holds the app's Kakao REST
// key, read from the manifest meta-data "com.kakao.sdk.AppKey".
package com.kakao.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class RequestConfiguration {
    public static final String APP_KEY_META = "com.kakao.sdk.AppKey";

    private final String appKey;

    RequestConfiguration(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The key is null when the manifest has none. */
    public static RequestConfiguration createRequestConfiguration(Context context) {
        String key = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null)
                key = meta.getString(APP_KEY_META);
        } catch (PackageManager.NameNotFoundException e) {
            key = null;
        }
        return new RequestConfiguration(key);
    }
}
