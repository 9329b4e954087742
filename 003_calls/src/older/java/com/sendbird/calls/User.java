/*
 * Public read-only user record that Gson fills from snake_case JSON keys. It has no setters or
 * constructor arguments, so its values come from deserialization. getMetaData returns the stored
 * map itself, so changing that map changes this object, and isActive stays false when is_active is
 * absent.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.util.Map;

public class User {
    @SerializedName("user_id")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("profile_url")
    private String mProfileUrl;

    @SerializedName("meta_data")
    private Map<String, String> mMetaData;

    @SerializedName("is_active")
    private boolean mIsActive;

    public String getUserId() {
        return mUserId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public Map<String, String> getMetaData() {
        return mMetaData;
    }

    public boolean isActive() {
        return mIsActive;
    }
}
