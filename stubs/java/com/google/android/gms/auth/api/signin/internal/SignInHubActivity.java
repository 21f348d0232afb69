// Stand-in for Google Sign-In's sign-in screen (com.google.android.gms.auth.api.signin.internal.
// SignInHubActivity): signs in the device's Google account, or a local one, without asking.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_SCOPES = "scopes";
    /** Account used when the device has no Google account. */
    public static String defaultAccountName = "user@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = defaultAccountName;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) name = accounts[0].name;
        // A sign-in lasts one hour, like an access token.
        GoogleSignInAccount account = new GoogleSignInAccount(name, System.currentTimeMillis() / 1000 + 3600);
        setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        finish();
    }
}
