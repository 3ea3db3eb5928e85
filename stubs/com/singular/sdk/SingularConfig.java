/*
 * Stand-in for the Singular attribution SDK's configuration (not served by any registry): it holds
 * the key, the secret and the options that the app turns on.
 */
package com.singular.sdk;

public class SingularConfig {
    public final String apiKey;
    final String secret;
    boolean oaidCollection;
    boolean loggingEnabled;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withOAIDCollection() {
        oaidCollection = true;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }
}
