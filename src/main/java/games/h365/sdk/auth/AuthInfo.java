/*
 * Holds the user id and serial number learned from validation; getters turn an unset field into an
 * empty string, and only code in this package can change them.
 */
package games.h365.sdk.auth;

public class AuthInfo {

    private String userId;
    private String userSn;

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserSn() {
        return userSn == null ? "" : userSn;
    }

    void setUserSn(String userSn) {
        this.userSn = userSn;
    }

    void resetAuthInfo(){
        this.userId  = "";
        this.userSn  = "";
    }
}
