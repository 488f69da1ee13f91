// Stand-in for the plug-in host's login result (stubs/).
package com.zalnevex.entity;

public class UserParams {
    private String sdkUserID;
    private String token;

    public void setSdkUserID(String sdkUserID) {
        this.sdkUserID = sdkUserID;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
