/*
 * Handles GCM callbacks. Registration IDs are saved to or cleared from RegistrationStore. A push
 * whose "message" extra equals "query" is forwarded to LocShareService, but only while
 * UserSession.getCurrent returns a session. The remaining callbacks only log.
 */
package com.brilanix.android.nadeuli;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.brilanix.android.nadeuli.account.UserSession;
import com.brilanix.android.nadeuli.services.LocShareService;
import com.brilanix.android.nadeuli.util.RegistrationStore;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    // 기기 등록 완료: 등록 아이디 저장
    @Override
    protected final void onRegistered(final Context context, final String registrationId) {
        Log.d("Nadeuli.GCM", "Device registered: regId = " + registrationId);
        RegistrationStore.saveRegistrationId(context, registrationId);
    }

    // 기기 등록 해제: 저장된 등록 아이디 삭제
    @Override
    protected final void onUnregistered() {
        Log.d("Nadeuli.GCM", "Device unregistered");

        RegistrationStore.clearRegistrationId();
    }

    // 메시지 수신: "query" 요청이면 위치 공유 서비스 실행
    @Override
    protected final void onMessage(final Context context, final Intent intent) {
        Log.d("Nadeuli.GCM", "Received message");

        final String query = intent.getStringExtra("message");

        // A missing "message" extra yields null, so the null test comes first; any other text is
        // ignored.
        if (query != null && query.equals("query")) {
            if (UserSession.getCurrent(this) != null) {
                // The received intent is re-targeted instead of copied, so its GCM extras reach
                // LocShareService together with the added query flag.
                intent.setClass(context, LocShareService.class);
                intent.putExtra("query", true);
                context.startService(intent);
            }
        }
    }

    // 삭제된 메시지 알림 수신
    @Override
    protected final void onDeletedMessages() {
        Log.d("Nadeuli.GCM", "Received deleted messages notification");
    }

    // 에러 수신
    @Override
    public final void onError(final String errorId) {
        Log.e("Nadeuli.GCM", "Received error: " + errorId);
    }

    // 복구 가능한 에러 수신
    @Override
    protected final boolean onRecoverableError(final Context context, final String errorId) {
        Log.e("Nadeuli.GCM", "Received recoverable error: " + errorId);
        // Returning the base class's result leaves the retry decision to it.
        return super.onRecoverableError(context, errorId);
    }
}
