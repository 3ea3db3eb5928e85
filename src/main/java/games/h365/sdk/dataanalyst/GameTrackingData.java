/*
 * Immutable snapshot of the platform, service id, channel and user serial number. Gson turns it
 * into JSON with the keys platform, serviceId, channel and usersn, and DataAnalystManager builds a
 * fresh one for each event.
 */
package games.h365.sdk.dataanalyst;

public class GameTrackingData {

    private String platform;
    private String serviceId;
    private String channel;
    private String usersn;

    GameTrackingData(String platform, String serviceId, String channel, String usersn) {
        this.platform = platform;
        this.serviceId = serviceId;
        this.channel = channel;
        this.usersn = usersn;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getUserSn() {
        return this.usersn;
    }
}
