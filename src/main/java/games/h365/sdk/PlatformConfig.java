/*
 * Immutable platform settings: platform name, merchant and service ids, a channel and a hide-logo
 * flag. All of them are set in the constructor and only read back through getters; no method
 * changes them.
 */
package games.h365.sdk;

public class PlatformConfig {
    private final String platformName;
    private final String merchantId;
    private final String serviceId;
    private final String channel;
    private final boolean isHideLogo;

    public PlatformConfig(String platformName, String merchantId, String serviceId, String channel, boolean isHideLogo) {
        this.platformName = platformName;
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.channel = channel;
        this.isHideLogo = isHideLogo;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getChannel() {
        return channel;
    }

    public boolean getIsHideLogo() {
        return isHideLogo;
    }
}
