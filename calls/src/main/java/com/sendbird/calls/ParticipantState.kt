/*
 * Gives a participant's stage, which Gson maps to and from lowercase names such as entered.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

enum class ParticipantState {
    @SerializedName("entered") ENTERED,
    @SerializedName("connected") CONNECTED,
    @SerializedName("exited") EXITED,
}
