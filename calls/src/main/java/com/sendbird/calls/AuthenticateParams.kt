package com.sendbird.calls

/**
 * The [AuthenticateParams] is an [AuthenticateParams] class that is required for registering a [User] to SendBirdCall Server.
 */
class AuthenticateParams
/**
 * Creates an instance of [AuthenticateParams].
 *
 * Any [AuthenticateParams] generation functions may throw [IllegalArgumentException]
 * if invalid parameters are provided.
 *
 * @param userId Id of the signing-in [User].
 */(@get:JvmSynthetic internal val userId: String) {
    // Stays null unless setAccessToken is called. The setter accepts null, so calling it with null
    // clears a token set earlier.
    @get:JvmSynthetic
    internal var accessToken: String? = null

    @get:JvmSynthetic
    internal var pushToken: String? = null

    // Defaults to false and changes only through setPushToken, together with the token it belongs
    // to.
    @get:JvmSynthetic
    internal var isUnique: Boolean = false

    /**
     * Sets the access token for Sendbird Application if you are using encrypted connection.
     *
     * @param accessToken AccessToken issued from Sendbird Server
     * with the identical [userId] and APP-ID.
     * @return This [AuthenticateParams] instance for method chaining.
     */
    fun setAccessToken(accessToken: String?): AuthenticateParams {
        this.accessToken = accessToken
        return this
    }

    /**
     * Sets push token.
     *
     * @param pushToken Token from FCM to  receive a push notification when there's an incoming call.
     * @param unique Specifies whether push token uses unique-ID-based matching.
     * If your application is not using SendBird's push APIs and instead have other ways of managing push, set it to `true`.
     * Otherwise, set it to `false`.
     * @return This [AuthenticateParams] instance for method chaining.
     *
     */
    @Deprecated("As of 1.0.2, refer to {@link SendBirdCall#registerPushToken(String, boolean, CompletionHandler)}.")
    fun setPushToken(pushToken: String, unique: Boolean): AuthenticateParams {
        // The token and its matching flag are set in one call, so the flag always goes with the
        // token it was given with.
        this.pushToken = pushToken
        this.isUnique = unique
        return this
    }
}
