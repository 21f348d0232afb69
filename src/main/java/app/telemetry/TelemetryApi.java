/*
 * Exposes a client handle whose fetchItems turns an ItemListResult into one service call and
 * returns its PendingTask. The static API object ties the service name to TelemetryClientBuilder
 * and a client token, and every instance shares it.
 */
package app.telemetry;

import android.content.Context;

import api.ServiceApi;
import api.ServiceHandle;

import app.common.ApiOptions;
import app.common.ItemListResult;
import app.common.ItemProvider;

import featureset.FeatureSets;

import tasks.PendingTask;

// 클라이언트 텔레메트리 서비스("ClientTelemetry.API")에 데이터를 보고한다.
public final class TelemetryApi extends ServiceHandle implements ItemProvider {
    public static final int PROTOCOL_VERSION = 0;

    private static final ServiceApi.ClientToken CLIENT_KEY = new ServiceApi.ClientToken();
    private static final ServiceApi.ClientFactory CLIENT_BUILDER = new TelemetryClientBuilder();
    private static final ServiceApi API =
            new ServiceApi("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);

    public TelemetryApi(Context context, ApiOptions options) {
        super(context, API, options, ServiceHandle.Config.DEFAULT);
    }

    // 보고 호출을 만들어 실행을 맡기고 그 작업을 돌려준다.
    @Override
    public final PendingTask fetchItems(ItemListResult items) {
        // The builder receives the call feature set, the value false and a TelemetryCallback
        // holding items. The built call goes to runCall, and its task is returned.
        com.google.android.gms.common.api.internal.d_2.a_2 builder = com.google.android.gms.common.api.internal.d_2.a();
        builder.d(FeatureSets.CALL_FEATURES);
        builder.c(false);
        builder.b(new TelemetryCallback(items));
        return runCall(builder.a());
    }
}
