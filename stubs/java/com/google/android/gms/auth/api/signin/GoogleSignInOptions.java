// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This stub has no equals, so options with equal scopes compare unequal, unlike Play services.
 */
public final class GoogleSignInOptions {
    /** The "openid" and "profile" scopes. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(
            new LinkedHashSet<>(Arrays.asList(new Scope("openid"), new Scope("profile"))), false);

    final Set<Scope> scopes;
    final boolean requestEmail;

    private GoogleSignInOptions(Set<Scope> scopes, boolean requestEmail) {
        this.scopes = Collections.unmodifiableSet(scopes);
        this.requestEmail = requestEmail;
    }

    public List<Scope> getScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions base) {
            scopes = new LinkedHashSet<>(base.scopes);
            requestEmail = base.requestEmail;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            if (requestEmail) scopes.add(new Scope("email"));
            return new GoogleSignInOptions(scopes, requestEmail);
        }
    }
}
