// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleSignInAccount implements Parcelable {
    private final String email;
    /** Seconds since the epoch at which the sign-in lapses. */
    private final long expiresAtSec;

    public GoogleSignInAccount(String email, long expiresAtSec) {
        this.email = email;
        this.expiresAtSec = expiresAtSec;
    }

    public Account getAccount() {
        // Only the email and expiry cross a parcel in this stub; the Play services class also
        // parcels the ID token and display name.
        return email == null ? null : new Account(email, "com.google");
    }

    public String getEmail() {
        return email;
    }

    /** True within the last 5 minutes before the expiry time. */
    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expiresAtSec - 300;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeLong(expiresAtSec);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount(in.readString(), in.readLong());
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
