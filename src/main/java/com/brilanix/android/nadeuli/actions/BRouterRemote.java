package com.brilanix.android.nadeuli.actions;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Binder interface to the BRouter app's routing service (btools.routingapp.BRouterService);
 * transaction code 1 maps to getTrackFromParams and must match the service's AIDL.
 */
public interface BRouterRemote extends android.os.IInterface
{
    /**
     * Written as the interface token of every call; it must equal the service's interface name.
     */
    String DESCRIPTOR = "btools.routingapp.IBRouterService";

    /**
     * Returns the route for the request bundle (lonlats, profile, trackFormat, timode ...), or an
     * error text from the service.
     */
    String getTrackFromParams(Bundle params) throws RemoteException;

    /**
     * Service-side base class; a local implementation is returned as is by asInterface.
     */
    abstract class Stub extends android.os.Binder implements BRouterRemote
    {
        /**
         * Client-side proxy for the binder of the BRouter app, which lives in another process.
         */
        private static class Proxy implements BRouterRemote {

            Proxy(android.os.IBinder the_remote) {
                remote = the_remote;
            }

            private android.os.IBinder remote;

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public String getTrackFromParams(Bundle params) throws RemoteException {
                // Both parcels come from the pool and are returned by recycle in finally.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A parcelable argument is preceded by 1 (present) or 0 (null).
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FIRST_CALL_TRANSACTION is code 1; flags 0 make a blocking call that waits
                    // for the reply.
                    remote.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply, before the result
                    // string is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder, the local object itself when in the same process, and a
         * proxy otherwise.
         */
        public static BRouterRemote asInterface(android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BRouterRemote) {
                return (BRouterRemote) iin;
            }
            return new Proxy(obj);
        }
    }
}
