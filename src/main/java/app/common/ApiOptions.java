/*
 * Immutable options value whose only state is an optional API name; it is built through Builder,
 * and equals, hashCode and toBundle all depend on that name alone.
 */
package app.common;

import android.os.Bundle;

import api.ApiSpec;

public class ApiOptions implements ApiSpec.Options {
    /**
     * Shared instance from an empty Builder; ConnectionClientFactory.createDefault passes it.
     */
    public static final ApiOptions DEFAULT = builder().build();
    private final String apiName;

    ApiOptions(String apiName, OptionsTag ignored) {
        this.apiName = apiName;
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public static class Builder {
        private String apiName;

        Builder(BuilderTag ignored) {
        }

        public ApiOptions build() {
            return new ApiOptions(this.apiName, null);
        }
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        // A null name leaves the Bundle empty instead of storing a null under "api".
        if (apiName != null) {
            bundle.putString("api", apiName);
        }
        return bundle;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ApiOptions)) {
            return false;
        }
        ApiOptions apiOptions = (ApiOptions) o;
        return Objects.equals(this.apiName, apiOptions.apiName);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.apiName);
    }
}
