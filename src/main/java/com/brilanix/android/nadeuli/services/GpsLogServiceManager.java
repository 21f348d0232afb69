/*
 * Keeps a binding to GPSLoggerService and forwards calls to it through the GpsLoggerRemote
 * interface. bindLogService starts the service in the foreground and binds to it, but only when
 * fine location permission is granted. The ServiceConnection then fills remoteService, sets bound
 * and runs the caller's callback once. getLoggingStatus, getTrackNumber and setLoggingState reach
 * the remote side only while bound, and return -1 when unbound or when the remote call throws.
 * Within this class, reads and writes of bound and remoteService are made while holding lock.
 */
package com.brilanix.android.nadeuli.services;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class GpsLogServiceManager {
    private ServiceConnection connection;
    private GpsLoggerRemote remoteService;
    /**
     * Set to true only in onServiceConnected. Set back to false by unbindLogService or when the
     * service disconnects.
     */
    public boolean bound = false;
    private final Object lock = new Object();

    /**
     * Stored by bindLogService and read once the connection arrives. It is run after the first
     * connection and then cleared.
     */
    private Runnable connectedCallback;

    /**
     * Returns the remote logging state. Returns -1 when not bound, after logging a warning, or
     * when the remote call throws.
     */
    public int getLoggingStatus() {
        synchronized (lock) {
            try {
                if (bound) {
                    return remoteService.getLoggingState();
                } else
                    Log.w("Nadeuli.GPSLogSvcMgr", "Remote interface to logging service not found.");
            } catch (RemoteException e) {
                Log.e("Nadeuli.GPSLogSvcMgr", "Could stat GPSLoggerService.", e);
                return -1;
            }
            return -1;
        }
    }

    /**
     * Returns the remote log count, or -1 when not bound or when the remote call fails.
     */
    public int getTrackNumber() {
        synchronized (lock) {
            if (bound) {
                try
                {
                    return remoteService.getLogCount();
                }
                catch (RemoteException e)
                {
                    android.util.Log.e("REMOTE_EXCEPTION", "Could not get Tracknum.", e);
                    return -1;
                }
            } else {
                Log.e("Nadeuli.GPSLogSvcMgr", "No GPSLoggerRemote service connected to this manager");
                return -1;
            }
        }
    }

    /**
     * Passes all eight arguments unchanged to the remote startLogging and returns its result.
     * Returns -1, with nothing logged, when not bound.
     */
    public int setLoggingState(int command, int trackId, int precision, int interval, int minimumDistance, boolean keepOn, int announceInterval, boolean announceEnabled) {
        synchronized (lock) {
            if (bound) {
                try {
                    return remoteService.startLogging(command, trackId, precision, interval, minimumDistance, keepOn, announceInterval, announceEnabled);
                } catch (RemoteException e) {
                    Log.e("Nadeuli.GPSLogSvcMgr", "Could setLoggingState.", e);
                    return -1;
                }
            }
            return -1;
        }
    }

    /**
     * Does nothing unless bound. Clearing connection lets the next bindLogService build a fresh
     * ServiceConnection. If unbindService throws IllegalArgumentException, the exception is logged
     * and all three fields keep their old values.
     */
    public void unbindLogService(Context context)
    {
        synchronized (lock)
        {
            try
            {
                if (bound)
                {
                    context.unbindService(connection);
                    remoteService = null;
                    connection = null;
                    bound = false;
                }
            }
            catch(IllegalArgumentException e)
            {
                Log.w("Nadeuli.GPSLogSvcMgr", "Failed to unbind a service, prehaps the service disapearded?", e);
            }
        }
    }

    /**
     * When already bound, the callback runs at once on the calling thread while lock is held. When
     * permission is missing, or starting the service throws, the method returns without binding
     * and the callback is never run.
     */
    public void bindLogService(final Context context, Runnable callback) {
        synchronized (lock) {
            if (!bound) {
                try
                {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                        context.startForegroundService(new Intent(context, GPSLoggerService.class));
                    else
                        return;
                } catch (Exception ex) {
                    return;
                }

                // Stored before bindService so that onServiceConnected can find it.
                connectedCallback = callback;

                connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // Marked bound only here, when the system delivers the binder, and not when
                    // bindService returns.
                    synchronized (lock) {
                        remoteService = GpsLoggerRemote.GpsLoggerRemoteStub.asInterface(binder);
                        bound = true;
                    }

                    // Runs outside lock, and is cleared so that a later reconnection does not run
                    // it again.
                    if (connectedCallback != null) {
                        connectedCallback.run();
                        connectedCallback = null;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    synchronized (lock) {
                        // Only the flag is cleared. A later bindLogService therefore sees bound
                        // false and binds again with a new connection.
                        bound = false;
                    }
                }
            };
                // BIND_AUTO_CREATE creates the service if it is not already running.
                context.bindService(new Intent(context, GPSLoggerService.class), connection, Context.BIND_AUTO_CREATE);
            }
            else if (callback != null)
                callback.run();
        }
    }
}
