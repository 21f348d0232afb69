/*
 * Orders Scope objects by comparing their scope URI strings in natural String order; the private
 * constructor leaves INSTANCE as the only instance.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class ScopeComparator implements Comparator<Scope> {

    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {}

    @Override
    public final int compare(Scope scope, Scope scope2) {
        return scope.getScopeUri().compareTo(scope2.getScopeUri());
    }
}
