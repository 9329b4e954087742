/*
 * Pairs a user with the role they played in a direct call; the constructor copies the given user's
 * fields into the superclass and attaches the role.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

public class DirectCallUser extends User {
    @SerializedName("role")
    private DirectCallUserRole mRole;

    DirectCallUser(User user, DirectCallUserRole role) {
        super(user.getUserId(), user.getNickname(), user.getProfileUrl(), user.getMetaData(), user.isActive());
        mRole = role;
    }

    public DirectCallUserRole getRole() {
        return mRole;
    }
}
