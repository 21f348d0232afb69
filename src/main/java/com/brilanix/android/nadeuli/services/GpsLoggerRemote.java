/*
 * Defines a Binder IPC contract for a logging service with three calls that each return an int.
 * The service side extends GpsLoggerRemoteStub, whose onTransact maps transaction codes 1, 2 and 3
 * to getLoggingState, startLogging and getLogCount. Clients call asInterface and get either the
 * stub itself, when it lives in their own process, or a proxy that packs the arguments into a
 * Parcel and sends them with transact. Both sides tag every call with the same descriptor string,
 * and the proxy must write the arguments in exactly the order onTransact reads them.
 */
package com.brilanix.android.nadeuli.services;

import android.os.RemoteException;

public interface GpsLoggerRemote extends android.os.IInterface
{

    /**
     * Abstract server-side base: a service subclasses it, implements the three interface methods,
     * and returns the instance as its binder so onTransact can dispatch incoming calls to those
     * methods.
     */
    abstract class GpsLoggerRemoteStub extends android.os.Binder implements GpsLoggerRemote
    {
        private static class GpsLoggerRemoteProxy implements GpsLoggerRemote {

            GpsLoggerRemoteProxy(android.os.IBinder the_remote) {
                remote = the_remote;
            }

            private android.os.IBinder remote;

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public int getLogCount() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must match the descriptor that enforceInterface checks on the stub
                    // side, and code 3 must match case 3 in onTransact.
                    _data.writeInterfaceToken("com.brilanix.android.nadeuli.services.IGPSLoggerServiceRemote");
                    // Flags 0 make this a blocking call that waits until the remote onTransact has
                    // filled the reply.
                    remote.transact(3, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; otherwise it
                    // consumes the marker written by writeNoException, so the next read is the
                    // result.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startLogging(int command, int trackId, int precision,
                                    int interval, int minimumDistance, boolean keepOn,
                                    int announceInterval, boolean announceEnabled) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brilanix.android.nadeuli.services.IGPSLoggerServiceRemote");
                    // These eight writes must stay in the same order as the eight reads in case 2
                    // of onTransact; swapping two of them silently swaps the values the service
                    // receives.
                    _data.writeInt(command);
                    _data.writeInt(trackId);
                    _data.writeInt(precision);
                    _data.writeInt(interval);
                    _data.writeInt(minimumDistance);
                    // Booleans travel as ints, true as 1 and false as 0, and the stub treats any
                    // nonzero value as true.
                    _data.writeInt(keepOn ? 1 : 0);
                    _data.writeInt(announceInterval);
                    _data.writeInt(announceEnabled ? 1 : 0);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getLoggingState() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brilanix.android.nadeuli.services.IGPSLoggerServiceRemote");
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        public GpsLoggerRemoteStub()
        {
            // Registering this object under the descriptor lets queryLocalInterface find it, which
            // is how asInterface skips the proxy inside the same process.
            this.attachInterface(this, "com.brilanix.android.nadeuli.services.IGPSLoggerServiceRemote");
        }

        /**
         * A null binder gives null. A binder from the same process returns the stub itself, so
         * calls become direct method calls with no parceling. Any other binder is wrapped in a new
         * proxy.
         */
        public static GpsLoggerRemote asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.brilanix.android.nadeuli.services.IGPSLoggerServiceRemote");
            if (((iin != null) && (iin instanceof GpsLoggerRemote))) {
                return ((GpsLoggerRemote) iin);
            }
            return new GpsLoggerRemoteProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Codes in the user call range must carry the descriptor token. INTERFACE_TRANSACTION is
         * answered with the descriptor, and unknown codes fall through to Binder's default
         * handling.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws android.os.RemoteException {
            String descriptor = "com.brilanix.android.nadeuli.services.IGPSLoggerServiceRemote";
            if(code >= android.os.IBinder.FIRST_CALL_TRANSACTION
                    && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface throws a SecurityException if the caller's token differs, so a
                // mismatched client fails before any method runs.
                data.enforceInterface(descriptor);
            }

            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case 1: {
                    int result = this.getLoggingState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 2: {
                    int command = data.readInt();
                    int trackId = data.readInt();
                    int precision = data.readInt();
                    int interval = data.readInt();
                    int minimumDistance = data.readInt();
                    // Any nonzero int decodes as true, mirroring the 1 and 0 that the proxy
                    // writes.
                    boolean keepOn = (0 != data.readInt());
                    int announceInterval = data.readInt();
                    boolean announceEnabled = (0 != data.readInt());
                    int result = this.startLogging(command, trackId, precision, interval, minimumDistance, keepOn, announceInterval, announceEnabled);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 3: {
                    int result = this.getLogCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

    }
    /**
     * Transaction code 1; the same number appears in the proxy and in onTransact.
     */
    int getLoggingState() throws android.os.RemoteException;
    int startLogging(int command, int trackId, int precision, int interval,
                     int minimumDistance, boolean keepOn, int announceInterval, boolean announceEnabled) throws android.os.RemoteException;
    int getLogCount() throws android.os.RemoteException;
}
