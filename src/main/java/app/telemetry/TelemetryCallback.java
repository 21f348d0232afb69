/*
 * Serves as the call body that TelemetryApi.fetchItems builds, and holds the items to send.
 */
package app.telemetry;

import common.BaseServiceClient;
import app.common.ItemListResult;

import remote.ServiceCall;

import tasks.TaskCompleter;

// 연결된 텔레메트리 서비스에 데이터를 전달한 뒤 작업을 완료 처리한다.
public final class TelemetryCallback implements ServiceCall {

    public final ItemListResult items;

    public TelemetryCallback(ItemListResult items) {
        this.items = items;
    }

    @Override
    public final void execute(Object raw, Object completer) {
        BaseServiceClient client = (TelemetryClient) raw;
        TaskCompleter src = (TaskCompleter) completer;
        ((TelemetryService) client.getService()).report(items);
        // The task completes with null only after report returns; if report throws, this line is
        // not reached.
        src.complete(null);
    }
}
