/*
 * Supplies the factory that the static API object in TelemetryApi uses to create TelemetryClient
 * instances.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ServiceApi;

import app.common.ApiOptions;
import common.ClientConfig;

import remote.ConnectionFailureListener;
import remote.ConnectionListener;

final class TelemetryClientBuilder extends ServiceApi.ClientFactory {
    @Override
    public final ServiceApi.ConnectedClient buildClient(Context context, Looper looper, ClientConfig config, Object options,
                                                        ConnectionListener connectionListener, ConnectionFailureListener failureListener) {
        // options must be an ApiOptions; any other type fails this cast with ClassCastException
        // before a client is built.
        ApiOptions settings = (ApiOptions) options;
        return new TelemetryClient(context, looper, config, settings, connectionListener, failureListener);
    }
}
