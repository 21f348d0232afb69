/*
 * Connects to the telemetry service by binding with the start action below and wrapping the binder
 * it gets back. TelemetryClientBuilder creates it with the options, which are kept and sent as
 * request extras. The descriptor string goes to the base class and is also used for the local
 * lookup.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import capability.Capability;

import app.common.ApiOptions;
import common.ClientConfig;
import common.ServiceClient;

import featureset.FeatureSets;

import remote.ConnectionFailureListener;
import remote.ConnectionListener;

public final class TelemetryClient extends ServiceClient {
    private final ApiOptions settings;

    public TelemetryClient(Context context, Looper looper, ClientConfig requestInfo, ApiOptions settings,
                           ConnectionListener connectionCallbacks, ConnectionFailureListener failedListener) {
        super(context, looper, 270, requestInfo, connectionCallbacks, failedListener);
        this.settings = settings;
    }

    @Override protected String getServiceDescriptor() { return "com.google.android.gms.common.internal.service.IClientTelemetryService"; }
    @Override protected String getStartServiceAction() { return "com.google.android.gms.common.telemetry.service.START"; }
    @Override protected boolean usesDynamicLookup() { return true; }
    @Override public int getMinApkVersion() { return 203400000; }
    /**
     * Extras are rebuilt from the stored options on each call, so a null settings object fails
     * here.
     */
    @Override protected Bundle getServiceRequestExtras() { return settings.toBundle(); }

    // 같은 프로세스의 구현이 있으면 그것을, 없으면 바인더 프록시를 쓴다.
    @Override protected IInterface createServiceInterface(IBinder binder) {
        // A null binder yields no interface rather than a proxy around null.
        if (binder == null) {
            return null;
        }
        IInterface existing = binder.queryLocalInterface(getServiceDescriptor());
        return (existing instanceof TelemetryService)
                ? (TelemetryService) existing
                : new TelemetryService(binder);
    }
    @Override public Capability[] getApiFeatures() { return FeatureSets.API_FEATURES; }
}
