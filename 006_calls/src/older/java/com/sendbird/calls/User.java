package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class User implements Serializable {
    @SerializedName("user_id")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("profile_url")
    private String mProfileUrl;

    @SerializedName("meta_data")
    private Map<String, String> mMetaData;

    /**
     * Left false when the JSON has no is_active field.
     */
    @SerializedName("is_active")
    private boolean mIsActive;

    /**
     * The metadata map is stored by reference, not copied.
     */
    User(String userId, String nickname, String profileUrl, Map<String, String> metaData, boolean isActive) {
        mUserId = userId;
        mNickname = nickname;
        mProfileUrl = profileUrl;
        mMetaData = metaData;
        mIsActive = isActive;
    }

    /**
     * @return UserId of the user
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * @return nickname of the user
     */
    public String getNickname() {
        return mNickname;
    }

    /**
     * @return profile url of the user
     */
    public String getProfileUrl() {
        return mProfileUrl;
    }

    /**
     * @return metadata of the user
     */
    public Map<String, String> getMetaData() {
        // Returns the stored map itself, unlike DirectCallLog.getCustomItems, so edits change this
        // user and any DirectCallUser built from it.
        return mMetaData;
    }

    /**
     * @return is_active from the user
     */
    public boolean isActive() {
        return mIsActive;
    }
}
