// Stand-in for com.kakao.network.KakaoRequest (old Kakao SDK): a REST request description whose
// headers carry the app key as "Authorization: KakaoAK <key>".
package com.kakao.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public abstract class KakaoRequest {
    private final RequestConfiguration configuration;

    public KakaoRequest(RequestConfiguration configuration) {
        this.configuration = configuration;
    }

    public abstract String getMethod();

    public abstract Uri.Builder getUriBuilder();

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String key = configuration == null ? null : configuration.getAppKey();
        if (key != null)
            headers.put("Authorization", "KakaoAK " + key);
        return headers;
    }
}
