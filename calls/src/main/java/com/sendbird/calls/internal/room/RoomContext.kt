package com.sendbird.calls.internal.room

import android.content.Context
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.internal.client.CommandSender

/**
 * What a participant manager and its endpoints need from the entered room. Built once per enter,
 * so localParticipant is the participant of that enter.
 */
internal class RoomContext(
    val context: Context,
    val commandSender: CommandSender,
    val roomId: String,
    val localParticipant: LocalParticipant,
    val participantCollection: ParticipantCollection
)
