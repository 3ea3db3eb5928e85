/*
 * Records whether the SDK runs in the sandbox or in production, together with three base
 * addresses: the front-end domain, the API base and the login URL. One constructor derives them
 * from the app's string-array resources, the other takes them as given, and all of them stay final
 * afterwards.
 */
package games.h365.sdk;

import android.app.Activity;

public class PlatformEnvironment {
    public enum Environment {
        PRODUCTION,
        SANDBOX
    }

    private final Environment environment;
    private final String f2eDomain;
    private final String apiDomain;
    private final String loginDomain;

    /**
     * The domains used before PlatformDomain has resolved them: the first default API domain and
     * login URL, derived as PlatformDomain derives them.
     */
    public PlatformEnvironment(Activity activity, String env) {
        // Any env other than the sandbox constant, null included, selects PRODUCTION. replace
        // changes every "api" in the first default domain to "www", not only a leading one, and an
        // empty resource array throws.
        this(PlatformSDKConfig.SANDBOX_ENVIRONMENT.equals(env) ? Environment.SANDBOX : Environment.PRODUCTION,
                activity.getResources().getStringArray(R.array.defaultApiDomains)[0].replace("api", "www"),
                activity.getResources().getStringArray(R.array.defaultApiDomains)[0] + "/api/v1/",
                activity.getResources().getStringArray(R.array.defaultLoginUrls)[0]);
    }

    public PlatformEnvironment(Environment environment, String f2eDomain, String apiDomain, String loginDomain) {
        this.environment = environment;
        this.f2eDomain = f2eDomain;
        this.apiDomain = apiDomain;
        this.loginDomain = loginDomain;
    }

    public boolean isSandbox() {
        return environment == Environment.SANDBOX;
    }

    public String getF2EDomain() {
        return f2eDomain;
    }

    public String getApiDomain() {
        return apiDomain;
    }

    public String getLoginDomain() {
        return loginDomain;
    }
}
