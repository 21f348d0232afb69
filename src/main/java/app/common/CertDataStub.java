/*
 * Binder stub that answers two transaction codes from methods a subclass supplies: code 1 replies
 * with the certificate written as a binder interface, and code 2 replies with an int version.
 */
package app.common;

import android.os.Parcel;

import ipc.IpcParcels;
import ipc.IpcStub;
import wrapper.WrappedObject;

public abstract class CertDataStub extends IpcStub implements CertData {
   public CertDataStub() {
      super("com.google.android.gms.common.internal.ICertData");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      if (code != 1) {
         if (code != 2) {
            // Any other code is reported as not handled.
            return false;
         } else {
            int version = this.getVersion();
            // The no-exception marker goes first so the caller reads the status before the value.
            reply.writeNoException();
            reply.writeInt(version);
            return true;
         }
      } else {
         WrappedObject certificate = this.getCertificate();
         reply.writeNoException();
         IpcParcels.writeInterface(reply, certificate);
         return true;
      }
   }
}
