package app.map2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.brilanix.android.nadeuli.MainApp;

import geo.map.E7Point;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding of a map point into a one-line address, done with the platform Geocoder on a
 * worker thread.
 */
public class AddressLookup {

    public interface AddressCallback {
        /** addr is null when no address was found or the lookup failed. */
        void onAddressResult(String addr);
    }

    /**
     * Built on the main looper, so posted callbacks run on the UI thread whichever thread first
     * loads this class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The coordinates are copied at call time, because callers pass live positions. The callback
     * runs exactly once, on the main thread.
     */
    public static void lookupAddressAsync(E7Point point, final AddressCallback callback) {
        final double latitude = point.latitude;
        final double longitude = point.longitude;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // lookupAddress turns every Exception into null, so the callback is still posted
                // when the lookup fails.
                final String addr = lookupAddress(latitude, longitude);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAddressResult(addr);
                    }
                });
            }
        }, "AddressLookup").start();
    }

    static String lookupAddress(double latitude, double longitude) {
        Context context = MainApp.application;
        // Without an application context or a geocoder backend nothing is asked, and the callback
        // gets null.
        if (context == null || !Geocoder.isPresent())
            return null;
        try {
            // Locale.KOREA asks for Korean address text; only the best match is requested.
            List<Address> list = new Geocoder(context, Locale.KOREA).getFromLocation(latitude, longitude, 1);
            if (list == null || list.isEmpty())
                return null;
            Address address = list.get(0);
            // getMaxAddressLineIndex is -1 when the address has no lines.
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            if (line == null)
                return null;
            // The country name adds nothing to a map title.
            String country = address.getCountryName();
            // E.g. a line "Country City Street" becomes "City Street".
            if (country != null && line.startsWith(country))
                line = line.substring(country.length()).trim();
            // A line that held only the country name counts as no address.
            return line.isEmpty() ? null : line;
        } catch (Exception e) {
            return null;
        }
    }
}
