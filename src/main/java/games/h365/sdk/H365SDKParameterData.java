/*
 * Immutable holder of the SDK's start-up parameters: merchant and service ids, an environment
 * name, a language code and a hide-logo flag. Every field is final and set once in the
 * constructor, and the getters only return the stored values.
 */
package games.h365.sdk;

public class H365SDKParameterData {
    private final String merchantId;
    private final String serviceId;
    private final String environment;
    private final String languageCode;
    private final boolean hideLogo;

    public H365SDKParameterData(String merchantId, String serviceId, String environment, String languageCode, boolean hideLogo) {
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.environment = environment;
        this.languageCode = languageCode;
        this.hideLogo = hideLogo;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean getHideLogo() {
        return hideLogo;
    }
}
