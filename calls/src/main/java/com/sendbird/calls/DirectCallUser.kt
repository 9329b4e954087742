package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * This class is similar to [User] object, and has additional [role] property.
 */
class DirectCallUser(
    user: User,
    @SerializedName("role") val role: DirectCallUserRole
) : User(
    user.userId,
    user.nickname,
    user.profileUrl,
    user.metaData,
    user.isActive
)
