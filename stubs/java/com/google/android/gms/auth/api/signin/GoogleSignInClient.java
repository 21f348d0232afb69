// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Opens the sign-in screen, which answers RESULT_OK with extra "googleSignInAccount". */
    public Intent getSignInIntent() {
        // Only scope URIs reach the sign-in screen here; the real intent carries the whole
        // configuration.
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope s : options.scopes) scopes.add(s.getScopeUri());
        return new Intent(context, SignInHubActivity.class)
                .putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, scopes);
    }
}
