/*
 * Client-side binder proxy for the account-accessor interface: getAccount sends transaction code 2
 * with an empty request parcel and reads back one Account.
 */
package app.common;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.IpcParcels;
import ipc.IpcProxy;

public final class AccountAccessorProxy extends IpcProxy implements AccountAccessor {
   AccountAccessorProxy(IBinder binder) {
      super(binder, "com.google.android.gms.common.internal.IAccountAccessor");
   }

   @Override
   public final Account getAccount() throws RemoteException {
      Parcel parcel = this.transactAndReadException(2, this.obtainRequest());
      Account account = (Account)IpcParcels.readParcelable(parcel, Account.CREATOR);
      // Recycled only after the Account has been unparcelled from it.
      parcel.recycle();
      return account;
   }
}
