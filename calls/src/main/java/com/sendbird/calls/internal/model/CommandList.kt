/*
 * Holds one call's ids, user role, raw signal sequence and snapshot, filled in by Gson from the
 * serialized field names, and turns the raw JSON array into Command objects on request. The
 * commands getter parses the whole array again on each read, so acceptResponse and declineResponse
 * each cause a full reparse before picking the first match.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.DeclineResponse
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CommandList {
    @SerializedName("call_id")
    val callId: String = ""

    @SerializedName("caller_client_id")
    val callerClientId: String = ""

    @SerializedName("callee_client_id")
    val calleeClientId: String = ""

    @SerializedName("user_role")
    var userRole: DirectCallUserRole? = null
        /**
         * Private setters leave these values to deserialization or this class.
         */
        private set

    @SerializedName("signal_seq")
    var commandsAsJson: JsonArray? = null
        private set

    @SerializedName("signal_snapshot")
    var snapshot: DirectCallSnapshot? = null
        private set

    val commands: List<Command>
        get() {
            val commands = mutableListOf<Command>()
            try {
                // A null array yields an empty list. An element the factory maps to null is
                // skipped. A non-object element makes asJsonObject throw, so parsing stops there.
                commandsAsJson?.forEach {
                    CommandFactory.parseDirectCallPushCommand(it.asJsonObject)?.let { command ->
                        commands.add(command)
                    }
                }
            } catch (e: Exception) {
                // On malformed input, the commands parsed so far are returned
            }
            return commands
        }

    /**
     * Returns the earliest AcceptResponse in the sequence, or null if the sequence has none.
     */
    val acceptResponse: AcceptResponse?
        get() = commands.firstOrNull { it is AcceptResponse }?.let { it as AcceptResponse }

    val declineResponse: DeclineResponse?
        get() = commands.firstOrNull { it is DeclineResponse }?.let { it as DeclineResponse }

    override fun toString(): String {
        return "CommandList[" +
                "callId: $callId, " +
                "callerClientId: $callerClientId, " +
                "calleeClientId: $calleeClientId, " +
                "userRole: $userRole, " +
                "Commands: $commands]"
    }
}
