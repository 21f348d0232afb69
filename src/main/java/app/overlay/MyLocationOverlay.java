/*
 * Tracks the device position from every enabled location provider and draws it as an icon with an
 * accuracy circle, optionally keeping the map centered on it and rotating the map by a compass
 * heading. Location callbacks update lastLocation and the projected point that draw reads; a
 * main-thread handler clears the recent-fix look after 500 ms (message 1) and resumes following
 * after a pause (message 2). enableMyLocation starts updates through requestProviderUpdates,
 * stopLocationUpdates ends them and hides the icon, and registerSensors and onPause add or remove
 * the accelerometer and magnetometer listeners that feed the heading. GNSS status callbacks update
 * static satellite counts and may notify the listener with a null location.
 */
package app.overlay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.MapViewPosition;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import com.brilanix.android.nadeuli.R;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;

import java.util.List;

public class MyLocationOverlay implements LocationListener,
        SensorEventListener {

    /**
     * Additional methods for location listener.
     */
    public interface MyLocationListener {

        /** Called when a new location is gotten, or with null on a satellite status update. */
        void onLocationChanged(Location location);

        /** Called if no location provider is available. */
        void onNoProvider();
    }

    /** Satellite count from the last GNSS status. */
    public static int satelliteCount;
    /** Count of GPS satellites used in location fix. */
    public static int fixedSatelliteCount;
    /** When set, non-GPS fixes are ignored and the location marker is hidden. */
    public static boolean paused;

    /**
     * Shared by all instances and loaded once, with bounds centered on the origin so draw only has
     * to translate the canvas.
     */
    private static Drawable idleIcon;
    private static Drawable recentIcon;
    private static Drawable headingIcon;

    /**
     * Registered for each enabled provider in requestProviderUpdates and removed in
     * stopLocationUpdates.
     */
    GnssStatus.Callback gnssCallback;

    private final LocationManager locationManager;
    private final MapView mapView;
    private final Context context;
    private final Paint fillPaint, strokePaint;
    /**
     * sensorsRegistered guards sensor (un)registration and also gates onSensorChanged and the
     * heading icon.
     */
    private boolean recentFix, sensorsRegistered;
    /**
     * Accuracy in pixels at the current zoom; the circle is drawn only when it is above 30.
     */
    private float accuracyRadius;
    /**
     * Null hides the location icon; set by each accepted fix and cleared by stopLocationUpdates or
     * a paused non-GPS fix.
     */
    private Point myPoint;
    private MyLocationListener listener;
    private SensorManager sensorManager;

    /**
     * Low-pass filtered sensor readings that keep their state between events.
     */
    private final float[] accelValues = new float[3];
    private final float[] magneticValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private Location lastLocation;

    /**
     * Bit 1 marks a new accelerometer reading and bit 2 a magnetic one since the last heading.
     */
    private int sensorMask;
    private boolean followLocation;
    private boolean requestingUpdates;

    /**
     * drawPoint holds the projected fix; offsetPoint receives its position at the draw zoom.
     */
    private final Point drawPoint = new Point(), offsetPoint = new Point();

    public MyLocationOverlay(Context context, MapView mapView) {

        this(context, mapView, createFillPaint(), createStrokePaint());
    }

    /*
     * unregister sensor listeners if they have been registered
     */
    private void unregisterSensors() {

        // The flag and mask are cleared even when unregistering throws, so a later registerSensors
        // registers again.
        if (sensorsRegistered) {

            if (sensorManager != null) {

                try {

                    sensorManager.unregisterListener(this);

                } catch (Exception ex) {

                    ErrorLogger.logException(ex);
                }
            }
            sensorsRegistered = false;
            sensorMask = 0;
        }
    }

    private synchronized boolean requestProviderUpdates() {

        // Starting from a stopped state removes earlier requests, clears myPoint and the pending
        // resume message, and drops the sensors.
        stopLocationUpdates();

        List<String> providers = locationManager.getAllProviders();
        int n = providers.size();

        boolean someEnabled = false;
        Location lastFix = null;
        for (int i = 0; i < n; i++) {

            String name = providers.get(i);
            boolean enabled = locationManager.isProviderEnabled(name);
            // Providers are used only when both enabled and covered by the fine-location
            // permission.
            if (enabled && context.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // GPS is asked for updates every 1 s with no distance filter; other providers
                // every 3 s or 25 m.
                if (name.equals("gps"))
                    locationManager.requestLocationUpdates(name, 1000, 0, this);
                else
                    locationManager.requestLocationUpdates(name, 3000, 25f, this);

                // Keeps the newest last-known fix across providers by fix time so the icon can
                // appear before any new fix.
                Location loc = locationManager.getLastKnownLocation(name);
                if (loc != null)
                    if (lastFix == null || lastFix.getTime() < loc.getTime())
                        lastFix = loc;
                locationManager.registerGnssStatusCallback(gnssCallback, null);
                someEnabled = true;
            }
        }

        // With no usable provider, requestingUpdates stays false because stopLocationUpdates
        // already cleared it.
        if (!someEnabled) {

            if (listener != null)
                listener.onNoProvider();
            return false;
        } else if (lastFix != null)
            onLocationChanged(lastFix);
        requestingUpdates = true;
        return true;
    }

    // For cleaning up from the fade
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: // fade
                    recentFix = false;
                    if (mapView != null)
                        mapView.postInvalidate();
                    break;
                case 2: // resume following
                    followLocation = true;
                    onLocationChanged(lastLocation);
                    break;
            }
        }
    };



    private static Paint createFillPaint() {

        return createPaint(Paint.Style.FILL, 0x3046A6F8);
    }

    private static Paint createStrokePaint() {

        Paint p = createPaint(Paint.Style.STROKE, 0x7F1374E1);
        p.setStrokeWidth(2f);
        return p;
    }

    private static Paint createPaint(Paint.Style style, int color) {

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(style);
        p.setColor(color);
        return p;
    }

    public synchronized void onPause() {

        unregisterSensors();
    }

    /**
     * Provider removal happens only while requesting, but the resume message, sensors and myPoint
     * are cleared on every call.
     */
    public synchronized void stopLocationUpdates() {

        if (requestingUpdates) {

            requestingUpdates = false;
            this.locationManager.removeUpdates(this);
            this.locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
        handler.removeMessages(2);
        unregisterSensors();
        this.myPoint = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The canvas origin is taken to be the map center; icons are drawn at the origin, shifted by
     * the fix's offset from it.
     */
    public void draw(Canvas canvas, MapView mapView) {

        if (myPoint == null)
            return;

        Point center = mapView.getCenter();
        int zoom = mapView.getZoomLevel();
        // Projects drawPoint to the current zoom into offsetPoint, then subtracts the center, e.g.
        // fix at (1010, 495) with center (1000, 500) gives a (10, -5) translation.
        MapProviderRegistry.provider.fillTileRange(drawPoint, offsetPoint, zoom);
        offsetPoint.x -= center.x;
        offsetPoint.y -= center.y;

        boolean gapped = offsetPoint.x != 0 || offsetPoint.y != 0;
        if (gapped) {
            // Stuff that has moved
            canvas.save();
            canvas.translate(
                    offsetPoint.x, offsetPoint.y);
        }
        // Stroke then fill of the same circle, skipped when the fix is within 30 px.
        if (accuracyRadius > 30) {

            canvas.drawCircle(0, 0, accuracyRadius, strokePaint);
            canvas.drawCircle(0, 0, accuracyRadius, fillPaint);
        }
        if (recentFix)
            recentIcon.draw(canvas);
        else
            idleIcon.draw(canvas);
        // The heading icon is drawn only when the fix sits exactly on the center and sensors are
        // registered.
        if (gapped)
            canvas.restore();
        else if (sensorsRegistered) {

            // Stuff that does not change with map motion
            float heading = mapView.getFlashRotate();
            if (heading != 0) {

                canvas.save();
                canvas.rotate(heading);
                headingIcon.draw(canvas);
                canvas.restore();
            } else
                headingIcon.draw(canvas);
        }
    }

    /**
     * The sensor manager is fetched lazily; the flag is set only if both registerListener calls
     * return without throwing.
     */
    public synchronized void registerSensors() {

        if (!sensorsRegistered) {
            if (sensorManager == null)
                sensorManager = (SensorManager) context.getSystemService(
                        Context.SENSOR_SERVICE);

            if (sensorManager != null) {

                try {
                    Sensor accSensor = sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    Sensor magneticSensor = sensorManager
                            .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    sensorManager.registerListener(this,
                            accSensor, SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(this,
                            magneticSensor, SensorManager.SENSOR_DELAY_UI);
                    sensorsRegistered = true;

                } catch (Exception ex) {

                    ErrorLogger.logException(ex);
                }
            }
        }
    }

    /**
     * following is turned on first so the replayed last fix recenters the map; on success sensors
     * are left off.
     */
    public synchronized boolean enableMyLocation() {

        followLocation = true;
        if (requestProviderUpdates()) {

            unregisterSensors();
            return true;

        } else
            return false;
    }

    /**
     * Exact equality of both coordinates with the current map center; any difference returns
     * false.
     */
    public boolean isOnCenter() {

        if (lastLocation == null)
            return false;

        else {

            E7Point p = MapViewPosition.centerLatLong;
            if (lastLocation.getLongitude() != p.longitude)
                return false;
            else
                return lastLocation.getLatitude() == p.latitude;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // A null location is ignored.
        if (location == null)
            return;

        synchronized (this) {
            // A GPS fix is always accepted. A non-GPS fix is dropped while paused (also hiding the
            // icon), or when the last accepted fix is GPS and the new one is less than 30 s later,
            // e.g. GPS at t=100000 ms and network at 120000 gives 20000, so it is dropped.
            if ("gps".equals(location.getProvider())) {
                fillPaint.setColor(0x3046A6F8);
            } else {
                // If the last fix is GPS provided and younger than 30 s,
                // priority is given to GPS.
                if (paused) {
                    myPoint = null;
                    return;
                }
                if (lastLocation != null &&
                        "gps".equals(lastLocation.getProvider())) {

                    // A non-GPS fix under 30 s newer than the last GPS fix is dropped.
                    long ageMs =
                            location.getTime() - lastLocation.getTime();
                    if (ageMs < 30000)
                        return;
                }
                fillPaint.setColor(0x30F66648);
            }
            // Each accepted fix queues a new fade message without removing older ones, so an
            // earlier message may end recentFix sooner than 500 ms after this fix.
            lastLocation = location;
            recentFix = true;
            handler.sendEmptyMessageDelayed(1, 500);

            E7Point latLong = new E7Point(location.getLatitude(),
                    location.getLongitude());
            // toPoint takes longitude first, then latitude.
            Point point = MapProviderRegistry.provider.toPoint(latLong.longitude, latLong.latitude);
            myPoint = point;
            drawPoint.x = point.x;
            drawPoint.y = point.y;

            MapViewPosition mapPosition = mapView.getMapViewPosition();
            if (followLocation)
                mapPosition.setCenter(latLong);
            // Radius is recomputed at the current zoom before the listener sees the fix.
            updateAccuracy(ZoomControlsOverlay.getCurrentZoom());
            if (listener != null)
                listener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        // Any provider change reruns the full request over all providers.
        requestProviderUpdates();
    }

    @Override
    public void onProviderEnabled(String provider) {

        requestProviderUpdates();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {

        // Each axis moves 15% toward the new reading, e.g. 0 with a reading of 10 becomes 1.5.
        if (sensorsRegistered) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                for (int i = 0; i < accelValues.length; i++)
                    accelValues[i] += (event.values[i] - accelValues[i]) * .15f;
                sensorMask |= 1;

            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                for (int i = 0; i < magneticValues.length; i++)
                    magneticValues[i] += (event.values[i] - magneticValues[i]) * .15f;
                sensorMask |= 2;
            }

            // A heading is computed only after both sensors have reported since the last one, then
            // the mask resets.
            if (sensorMask == (2 | 1)) {

                sensorMask = 0;
                if (SensorManager.getRotationMatrix(rotationMatrix, null,
                        accelValues, magneticValues)) {

                    // Report rotation in degrees
                    float[] matrix = rotationMatrix;
                    // atan2 of rotation-matrix entries 1 and 4, in degrees from -180 to 180; e.g.
                    // 1 and 0 give 90.
                    float heading = (float) (Math.atan2(matrix[1], matrix[4]) *
                            180 / Math.PI);
                    mapView.setAngle(heading);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public synchronized boolean isRequestingUpdates() {

        return requestingUpdates;
    }

    /**
     * The listener gets a null location only if there is no fix yet or the last fix time is over
     * 1.5 s behind the wall clock.
     */
    void onSatelliteStatus(int numSatellites, int numFixes){

        satelliteCount = numSatellites;
        fixedSatelliteCount = numFixes;
        if (listener != null) {
            if (lastLocation == null ||
                    lastLocation.getTime() + 1500L
                            < System.currentTimeMillis())
                listener.onLocationChanged(null);
        }
    }

    /**
     * Fix accuracy divided by the provider's resolution at that latitude and zoom, e.g. 40 / 2
     * gives 20, below the 30 px drawing threshold.
     */
    public void updateAccuracy(int zoom) {

        if (lastLocation == null)
            return;
        double scale = MapProviderRegistry.provider.getResolution(lastLocation.getLatitude(), zoom);
        accuracyRadius = (float) (lastLocation.getAccuracy() / scale);
    }

    public void setListener(MyLocationListener listener) {

        this.listener = listener;
    }

    /**
     * Temporarily stops following location for 10 seconds.
     */
    public void pauseFollowing() {

        // Does nothing unless updates are running; an earlier pending resume is replaced, so the
        // 10 s count restarts.
        if (requestingUpdates) {

            followLocation = false;
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 10000);
        }
    }

    private MyLocationOverlay(Context context, MapView mapView, Paint fill,
                         Paint stroke) {

        super();

        this.mapView = mapView;
        this.context = context;
        this.locationManager = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);
        this.fillPaint = fill;
        this.strokePaint = stroke;

        // Icons come from the first context used and are centered on the origin.
        if (idleIcon == null) {

            idleIcon = context.getResources().getDrawable(
                    R.drawable.idle_icon, context.getTheme());
            int w = idleIcon.getIntrinsicWidth(),
                    h = idleIcon.getIntrinsicHeight(),
                    x = - w / 2, y = - h / 2;
            idleIcon.setBounds(x, y, x + w, y + h);
        }

        if (recentIcon == null) {

            recentIcon = context.getResources().getDrawable(
                    R.drawable.recent_icon, context.getTheme());
            int w = recentIcon.getIntrinsicWidth(),
                    h = recentIcon.getIntrinsicHeight(),
                    x = - w / 2, y = - h / 2;
            recentIcon.setBounds(x, y, x + w, y + h);
        }

        if (headingIcon == null) {

            headingIcon = context.getResources().getDrawable(
                    R.drawable.heading_icon, context.getTheme());
            int w = headingIcon.getIntrinsicWidth() / 2,
                    h = headingIcon.getIntrinsicHeight() / 2;
            headingIcon.setBounds(- w, - h, w, h);
        }

        accuracyRadius = 0;

        recentFix = false;
        sensorsRegistered = false;
        followLocation = true;

        // Counts the satellites used in the fix and forwards both counts to onSatelliteStatus.
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int satellites = status.getSatelliteCount();
                int fixed = 0;
                for (int sat = 0; sat < satellites; sat++) {
                    if (status.usedInFix(sat))
                        ++fixed;
                }
                onSatelliteStatus(satellites, fixed);
                super.onSatelliteStatusChanged(status);
            }
        };
    }
}
