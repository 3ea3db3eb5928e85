/*
 * Holds the advertising id, package name and app version name that DataAnalystManager serializes
 * with Gson into the metaData of every custom event record. Only the advertising id can change
 * after construction, because it is filled in later.
 */
package games.h365.sdk.dataanalyst;

public class DataAnalystConfigData {

    private String advertisingId;

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    private String appId;

    public String getAppId() {
        return appId;
    }

    private String appVersionName;

    public String getAppVersionName() {
        return appVersionName;
    }

    public DataAnalystConfigData(String advertisingId, String appId, String appVersionName) {
        this.advertisingId = advertisingId;
        this.appId = appId;
        this.appVersionName = appVersionName;
    }
}
