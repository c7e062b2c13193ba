/*
 * Holds account data that Gson reads from the JSON keys skin, username, token, limit, info and
 * password, and offers it only through getters. The class has no setters and no constructor, so
 * Gson fills the fields; a missing limit key leaves it false, and the other missing fields stay
 * null.
 */
package app.linkage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Credentials {
    @SerializedName(value = "skin")
    @Expose
    private String skin;
    @SerializedName(value = "username")
    @Expose
    private String username;
    @SerializedName(value = "token")
    @Expose
    private String token;
    @SerializedName(value = "limit")
    @Expose
    private boolean limit;
    @SerializedName(value = "info")
    @Expose
    private List<String> info;
    @SerializedName(value = "password")
    @Expose
    private String password;

    public List<String> getInfo() {
        return this.info;
    }

    public String getPassword() {
        return this.password;
    }

    public String getToken() {
        return this.token;
    }

    public String getUsername() {
        return this.username;
    }

    public String getSkin() {
        return this.skin;
    }

    public boolean getLimit() {
        return this.limit;
    }
}
