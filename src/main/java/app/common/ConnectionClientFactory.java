/*
 * Static factory for ItemProvider instances backed by TelemetryApi, using either caller-supplied
 * options or ApiOptions.DEFAULT.
 */
package app.common;

import android.content.Context;

import app.telemetry.TelemetryApi;

public abstract class ConnectionClientFactory {
   public static ItemProvider createDefault(Context context) {
      return create(context, ApiOptions.DEFAULT);
   }

   public static ItemProvider create(Context context, ApiOptions options) {
      return new TelemetryApi(context, options);
   }
}
