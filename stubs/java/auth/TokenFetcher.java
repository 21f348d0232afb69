// Stand-in for auth.TokenFetcher (GoogleAuthUtil.getToken): issues a local OAuth access token for
// an account and scope, which the local Drive server accepts.
package auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class TokenFetcher {
    private TokenFetcher() {}

    /** Prefix of the tokens handed out. */
    public static String tokenPrefix = "ya29.local.";

    /** scope is "oauth2:" followed by space-separated scope URIs. */
    public static String getToken(Context context, Account account, String scope) {
        if (account == null || account.name == null)
            throw new IllegalArgumentException("Account cannot be null");
        if (scope == null || !scope.startsWith("oauth2:"))
            throw new IllegalArgumentException("Unsupported scope: " + scope);
        String scopes = scope.substring("oauth2:".length()).trim();
        byte[] raw = (account.name + " " + scopes).getBytes(StandardCharsets.UTF_8);
        // Made locally from account and scopes; GoogleAuthUtil asks Google.
        return tokenPrefix + Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
