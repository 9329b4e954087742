/*
 * Parses JSON text from the API and push channels into Command subclasses, using one shared Gson
 * instance. Text first becomes a JsonObject through parseJson. API replies then go through
 * parseApiCommand, which picks the reply class from the request being answered unless the body is
 * an error or carries cmd. Push messages go through parsePushCommand, which sends room messages to
 * parseRoomPushCommand and the rest to parseDirectCallPushCommand. Both push parsers copy envelope
 * fields into the payload object and deserialize that payload into a class chosen by cmd and type,
 * or by type alone. All parsing lives in the companion object and keeps no state beyond the Gson
 * instance.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AliveResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.AudioStatusPushCommand
import com.sendbird.calls.internal.command.directcall.CallSummaryRequest
import com.sendbird.calls.internal.command.directcall.CallSummaryResponse
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.CancelResponse
import com.sendbird.calls.internal.command.directcall.CandidatePushCommand
import com.sendbird.calls.internal.command.directcall.CommandListRequest
import com.sendbird.calls.internal.command.directcall.CommandListResponse
import com.sendbird.calls.internal.command.directcall.ConnectionLostPushCommand
import com.sendbird.calls.internal.command.directcall.ConnectionLostResponse
import com.sendbird.calls.internal.command.directcall.DeclinePushCommand
import com.sendbird.calls.internal.command.directcall.DeclineResponse
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsResponse
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.command.directcall.DialReceivedPushCommand
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.DirectCallLogListRequest
import com.sendbird.calls.internal.command.directcall.DirectCallLogListResponse
import com.sendbird.calls.internal.command.directcall.EndPushCommand
import com.sendbird.calls.internal.command.directcall.EndResponse
import com.sendbird.calls.internal.command.directcall.HoldPushCommand
import com.sendbird.calls.internal.command.directcall.HoldResponse
import com.sendbird.calls.internal.command.directcall.NoAnswerPushCommand
import com.sendbird.calls.internal.command.directcall.NoAnswerResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.RecordingStatusPushCommand
import com.sendbird.calls.internal.command.directcall.RemoveCandidatesPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutResponse
import com.sendbird.calls.internal.command.directcall.TurnChangedPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndResponse
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsResponse
import com.sendbird.calls.internal.command.directcall.VideoStatusPushCommand
import com.sendbird.calls.internal.command.room.CreateRoomRequest
import com.sendbird.calls.internal.command.room.CreateRoomResponse
import com.sendbird.calls.internal.command.room.DeleteEndpointRequest
import com.sendbird.calls.internal.command.room.DeleteEndpointResponse
import com.sendbird.calls.internal.command.room.EnterRoomRequest
import com.sendbird.calls.internal.command.room.EnterRoomResponse
import com.sendbird.calls.internal.command.room.ExitRoomRequest
import com.sendbird.calls.internal.command.room.ExitRoomResponse
import com.sendbird.calls.internal.command.room.GetRoomRequest
import com.sendbird.calls.internal.command.room.GetRoomResponse
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedResponse
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedResponse
import com.sendbird.calls.internal.command.room.RoomAliveRequest
import com.sendbird.calls.internal.command.room.RoomAliveResponse
import com.sendbird.calls.internal.command.room.RoomAttachRequest
import com.sendbird.calls.internal.command.room.RoomAttachResponse
import com.sendbird.calls.internal.command.room.RoomConnectedRequest
import com.sendbird.calls.internal.command.room.RoomConnectedResponse
import com.sendbird.calls.internal.command.room.RoomOfferRequest
import com.sendbird.calls.internal.command.room.RoomOfferResponse
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantAudioStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantConnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantDisconnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantEnteredPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantExitedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantVideoStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomDeletedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationAcceptedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationCanceledPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationDeclinedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationReceivedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomInvitationSentPushCommand
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.Gson
import com.sendbird.calls.shadow.com.google.gson.JsonElement
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonParser

/**
 * Turns raw JSON from the API and push channels into Command objects. Every entry point returns
 * null rather than throwing when the text cannot be parsed or names no known command.
 */
@Suppress("SpellCheckingInspection")
internal class CommandFactory {
    /**
     * Every member sits in the companion, so callers use CommandFactory.parseApiCommand and the
     * like without creating an instance. The class itself has no fields.
     */
    companion object {
        /**
         * Gson instances are thread-safe, so this one instance is shared by every parse.
         */
        internal val gson = Gson()

        /**
         * This is the shared first step of both String entry points. It yields the JSON object or
         * null, so each caller can return early with an elvis before its own try block runs.
         */
        private fun parseJson(json: String): JsonObject? {
            return try {
                // Malformed text and valid JSON whose top level is not an object both end here as
                // null.
                JsonParser.parseString(json).asJsonObject
            } catch (e: Exception) {
                // The failure is printed to standard error and then swallowed, so callers see only
                // the null.
                e.printStackTrace()
                null
            }
        }

        /**
         * request is the call this body answers. It is used only when the body is neither an error
         * nor a push.
         */
        internal fun parseApiCommand(request: Request?, json: String): Command? {
            // A body that is not a JSON object stops here as null, before request is looked at.
            val obj = parseJson(json) ?: return null
            // This try covers every deserialization below. Any exception becomes null, including
            // an error flag that cannot be read or a reply that does not fit its class.
            return try {
                // Branch order decides the result: the error flag first, then cmd, then the
                // request type. In the last branch the named request classes are tested before
                // Respondable, so a listed request maps to its listed reply even if it is also
                // Respondable. A Respondable whose responseClass is not a Command yields null
                // through the safe cast.
                when {
                    // The error flag is tested first, so an error body becomes ErrorResponse
                    // whatever request it answers. A flag that cannot be read as a boolean throws,
                    // and the whole parse yields null.
                    obj.has("error") && obj["error"].asBoolean -> {
                        // This deserializes from the already parsed tree, so the text is not
                        // parsed a second time.
                        gson.fromJson(obj, ErrorResponse::class.java)
                    }
                    // A body carrying cmd is treated as a direct-call push even on the API path,
                    // and request is ignored.
                    obj.has("cmd") -> {
                        // That parser checks login messages and the error flag again. This branch
                        // never reads call_type, so a room message arriving on the API path is
                        // never handed to the room parser, and a cmd or type the direct-call
                        // parser does not know yields null.
                        parseDirectCallPushCommand(obj)
                    }
                    else -> {
                        // Plain responses are typed by the request they answer, and a null or
                        // unlisted request yields null. These deserialize from the raw string, not
                        // from obj.
                        when (request) {
                            is AuthenticateRequest -> gson.fromJson(json, AuthenticateResponse::class.java)
                            is DirectCallLogListRequest -> gson.fromJson(json, DirectCallLogListResponse::class.java)
                            is RegisterPushTokenRequest -> gson.fromJson(json, RegisterPushTokenResponse::class.java)
                            is UnregisterPushTokenRequest -> gson.fromJson(json, UnregisterPushTokenResponse::class.java)
                            is UnregisterAllPushTokensRequest -> gson.fromJson(json, UnregisterAllPushTokensResponse::class.java)
                            is UpdateCustomItemsRequest -> gson.fromJson(json, UpdateCustomItemsResponse::class.java)
                            is DeleteCustomItemsRequest -> gson.fromJson(json, DeleteCustomItemsResponse::class.java)
                            is StatsLogRequest -> gson.fromJson(json, StatsLogResponse::class.java)
                            is CallSummaryRequest -> gson.fromJson(json, CallSummaryResponse::class.java)
                            is CommandListRequest -> gson.fromJson(json, CommandListResponse::class.java)
                            is UploadLogsRequest -> gson.fromJson(json, UploadLogsResponse::class.java)
                            is CreateRoomRequest -> gson.fromJson(json, CreateRoomResponse::class.java)
                            is GetRoomRequest -> gson.fromJson(json, GetRoomResponse::class.java)
                            is EnterRoomRequest -> gson.fromJson(json, EnterRoomResponse::class.java)
                            is ExitRoomRequest -> gson.fromJson(json, ExitRoomResponse::class.java)
                            is RoomOfferRequest -> gson.fromJson(json, RoomOfferResponse::class.java)
                            is RoomAttachRequest -> gson.fromJson(json, RoomAttachResponse::class.java)
                            is RoomConnectedRequest -> gson.fromJson(json, RoomConnectedResponse::class.java)
                            is RoomAliveRequest -> gson.fromJson(json, RoomAliveResponse::class.java)
                            is DeleteEndpointRequest -> gson.fromJson(json, DeleteEndpointResponse::class.java)
                            is ParticipantAudioChangedRequest -> gson.fromJson(json, ParticipantAudioChangedResponse::class.java)
                            is ParticipantVideoChangedRequest -> gson.fromJson(json, ParticipantVideoChangedResponse::class.java)
                            // Any other request names its reply type itself.
                            is Respondable<*> -> gson.fromJson(json, request.responseClass) as? Command
                            else -> null
                        }
                    }
                }
            } catch (e: Exception) {
                // The exception is printed as in parseJson, so a failure at either stage of an API
                // reply leaves a trace.
                e.printStackTrace()
                null
            }
        }

        /**
         * This is the String entry for the push channel. It only adds the text-to-object step, and
         * text that cannot be read ends as null from parseJson before any routing happens.
         */
        internal fun parsePushCommand(json: String): Command? {
            val obj = parseJson(json) ?: return null
            return parsePushCommand(obj)
        }

        /**
         * Same as the String form, for a push that is already parsed (FCM data, webhook).
         */
        internal fun parsePushCommand(obj: JsonObject): Command? {
            // Unlike parseApiCommand, this path has no request to fall back on and no error check
            // of its own. Error flags and login messages are recognized only by the direct-call
            // parser.
            return try {
                // has is true even when call_type holds JSON null. Reading a value that cannot be
                // taken as a string throws, and the catch below turns the message into null
                // without trying the direct-call parser.
                if (obj.has("call_type")) {
                    // Only a call_type equal to the room constant goes to the room parser. Any
                    // other value takes the direct-call path, as a missing key does.
                    when (obj["call_type"].asString == Constants.CALL_TYPE_ROOM) {
                        // From here the room parser's required envelope applies. A room message
                        // missing version or message_id becomes null instead of receiving the
                        // defaults that the direct-call parser would fill in.
                        true -> parseRoomPushCommand(obj)
                        else -> parseDirectCallPushCommand(obj)
                    }
                } else {
                    parseDirectCallPushCommand(obj)
                }
            } catch (e: Exception) {
                // Failures here return null without printing a stack trace, unlike parseApiCommand
                // and parseDirectCallPushCommand.
                null
            }
        }

        /**
         * parseApiCommand also calls this directly for bodies that carry cmd. When obj has a
         * payload, that payload object is changed in place below.
         */
        internal fun parseDirectCallPushCommand(obj: JsonObject): Command? {
            return try {
                // Login is checked before the error flag. It deserializes the whole object rather
                // than its payload, so a login message never goes through the envelope handling
                // below.
                if (obj.has("type") && "login" == obj["type"].asString) {
                    // For example, a message with type "login" becomes LoginPushCommand even if
                    // its error flag is also true, because this test runs first.
                    gson.fromJson(obj, LoginPushCommand::class.java)
                } else if (obj.has("error") && obj["error"].asBoolean) {
                    // This check matters for pushes. On the API path, parseApiCommand has already
                    // handled error bodies before calling in.
                    gson.fromJson(obj, ErrorResponse::class.java)
                } else {
                    // Missing envelope fields fall back to defaults instead of failing: empty
                    // strings, -1 for sequence_number, and empty objects for payload and
                    // delivery_info. A field that is present but of the wrong type throws, and the
                    // method returns null.
                    val requestId = if (obj.has("request_id")) obj["request_id"].asString else ""
                    // cmd and type only steer the when below. Unlike request_id and message_id,
                    // they are not copied into the payload.
                    val cmd = if (obj.has("cmd")) obj["cmd"].asString else ""
                    val type = if (obj.has("type")) obj["type"].asString else ""
                    val messageId = if (obj.has("message_id")) obj["message_id"].asString else ""
                    // A missing sequence_number is stored as -1, so later code cannot tell it
                    // apart from an explicit -1.
                    val sequenceNumber = if (obj.has("sequence_number")) obj["sequence_number"].asInt else -1
                    // A present payload is the object held inside obj, not a copy, so the
                    // properties added below also appear in obj's payload. Only the empty default
                    // is a fresh object.
                    val payload = if (obj.has("payload")) obj["payload"].asJsonObject else JsonObject()
                    // delivery_info must be an object when present. A string or array there
                    // throws, and the whole message becomes null.
                    val deliveryInfo = if (obj.has("delivery_info")) obj["delivery_info"].asJsonObject else JsonObject()

                    // Envelope fields are copied into the payload before it is deserialized
                    payload.addProperty("request_id", requestId)
                    // Each added key replaces any payload key of the same name, so the command
                    // always carries the envelope values, defaults included.
                    payload.addProperty("message_id", messageId)
                    // Worked example: take an envelope with request_id r7, sequence_number 12, no
                    // message_id and payload {x: 1}. The payload that gets deserialized holds x 1,
                    // request_id r7, message_id as the empty default, sequence_number 12 and an
                    // empty delivery_info object.
                    payload.addProperty("sequence_number", sequenceNumber)
                    // delivery_info is attached as a nested object. When it was present, it is the
                    // same instance that obj holds.
                    payload.add("delivery_info", deliveryInfo)

                    // Dispatch is on cmd first and type second. A known type under another cmd, or
                    // any unknown pair, yields null rather than an error.
                    when (cmd) {
                        // Under CALL, every type ending in _ACK maps to a Response class and every
                        // other listed type maps to a PushCommand class. For example,
                        // TYPE_DIAL_ACK gives DialResponse while TYPE_DIAL gives DialPushCommand.
                        Constants.CALL -> {
                            when (type) {
                                Constants.TYPE_DIAL_ACK -> gson.fromJson(payload, DialResponse::class.java)
                                Constants.TYPE_DIAL -> gson.fromJson(payload, DialPushCommand::class.java)
                                Constants.TYPE_DIAL_RCV -> gson.fromJson(payload, DialReceivedPushCommand::class.java)
                                Constants.TYPE_CANCEL_ACK -> gson.fromJson(payload, CancelResponse::class.java)
                                Constants.TYPE_CANCEL -> gson.fromJson(payload, CancelPushCommand::class.java)
                                Constants.TYPE_ACCEPT_ACK -> gson.fromJson(payload, AcceptResponse::class.java)
                                Constants.TYPE_ACCEPT -> gson.fromJson(payload, AcceptPushCommand::class.java)
                                Constants.TYPE_OTHER_DEVICE_ACCEPTED -> gson.fromJson(payload, OtherDeviceAcceptedPushCommand::class.java)
                                Constants.TYPE_DECLINE_ACK -> gson.fromJson(payload, DeclineResponse::class.java)
                                Constants.TYPE_DECLINE -> gson.fromJson(payload, DeclinePushCommand::class.java)
                                Constants.TYPE_END_ACK -> gson.fromJson(payload, EndResponse::class.java)
                                Constants.TYPE_END -> gson.fromJson(payload, EndPushCommand::class.java)
                                Constants.TYPE_NO_ANSWER_ACK -> gson.fromJson(payload, NoAnswerResponse::class.java)
                                Constants.TYPE_NO_ANSWER -> gson.fromJson(payload, NoAnswerPushCommand::class.java)
                                Constants.TYPE_TIMEOUT_ACK -> gson.fromJson(payload, TimeoutResponse::class.java)
                                Constants.TYPE_TIMEOUT -> gson.fromJson(payload, TimeoutPushCommand::class.java)
                                Constants.TYPE_CONNECTION_LOST_ACK -> gson.fromJson(payload, ConnectionLostResponse::class.java)
                                Constants.TYPE_CONNECTION_LOST -> gson.fromJson(payload, ConnectionLostPushCommand::class.java)
                                Constants.TYPE_UNKNOWN_END_ACK -> gson.fromJson(payload, UnknownEndResponse::class.java)
                                Constants.TYPE_UNKNOWN_END -> gson.fromJson(payload, UnknownEndPushCommand::class.java)
                                Constants.TYPE_TURN_CHANGED -> gson.fromJson(payload, TurnChangedPushCommand::class.java)
                                Constants.TYPE_HOLD -> gson.fromJson(payload, HoldPushCommand::class.java)
                                Constants.TYPE_HOLD_ACK -> gson.fromJson(payload, HoldResponse::class.java)
                                else -> null
                            }
                        }
                        // Under SGNL, TYPE_ALIVE_ACK is the only type that maps to a Response
                        // class. Every other listed type maps to a push command.
                        Constants.SGNL -> {
                            when (type) {
                                Constants.TYPE_OFFER -> gson.fromJson(payload, OfferPushCommand::class.java)
                                Constants.TYPE_ANSWER -> gson.fromJson(payload, AnswerPushCommand::class.java)
                                Constants.TYPE_CANDIDATE -> gson.fromJson(payload, CandidatePushCommand::class.java)
                                Constants.TYPE_REMOVE_CANDIDATE -> gson.fromJson(payload, RemoveCandidatesPushCommand::class.java)
                                Constants.TYPE_ALIVE_ACK -> gson.fromJson(payload, AliveResponse::class.java)
                                else -> null
                            }
                        }
                        // Every type listed under COMM maps to a push command, and none maps to a
                        // Response class.
                        Constants.COMM -> {
                            when (type) {
                                Constants.TYPE_AUDIO -> gson.fromJson(payload, AudioStatusPushCommand::class.java)
                                Constants.TYPE_VIDEO -> gson.fromJson(payload, VideoStatusPushCommand::class.java)
                                // Direct-call custom item changes parse to
                                // UpdateCustomItemsPushCommand here. Room custom item changes come
                                // through parseRoomPushCommand as RoomUpdateCustomItemsPushCommand
                                // instead.
                                Constants.TYPE_CUSTOM_ITEMS_UPDATE -> gson.fromJson(payload, UpdateCustomItemsPushCommand::class.java)
                                Constants.TYPE_CUSTOM_ITEMS_DELETE -> gson.fromJson(payload, DeleteCustomItemsPushCommand::class.java)
                                Constants.TYPE_RECORDING -> gson.fromJson(payload, RecordingStatusPushCommand::class.java)
                                else -> null
                            }
                        }
                        // UTIL has a single known type, and any other type under it yields null.
                        Constants.UTIL -> {
                            when (type) {
                                Constants.TYPE_LOG -> gson.fromJson(payload, UploadLogsPushCommand::class.java)
                                else -> null
                            }
                        }
                        else -> null
                    }
                }
            } catch (e: Exception) {
                // Failures here are printed whether the call came from the push path or from
                // parseApiCommand.
                e.printStackTrace()
                null
            }
        }

        /**
         * This is reached only from parsePushCommand after call_type matched the room constant, so
         * call_type is present and readable as a string. There is no login or error check on this
         * path, and a message whose type is not listed yields null.
         */
        private fun parseRoomPushCommand(obj: JsonObject): Command? {
            return try {
                // Every envelope field here is required. A missing key makes the lookup null and
                // the member access throw, so the message comes back as null.
                val version = obj["version"].asInt
                val messageId = obj["message_id"].asString
                val callType = obj["call_type"].asString
                val type = obj["type"].asString
                // When payload is present it is the object stored in obj, so the properties added
                // below change the caller's obj as well.
                val payload = obj["payload"].asJsonObject ?: JsonObject()

                // Envelope fields are copied into the payload before it is deserialized
                payload.addNullable("version", version)
                // Unlike the direct-call path, call_type and type are copied too. request_id,
                // sequence_number and delivery_info are not read at all.
                payload.addNullable("message_id", messageId)
                payload.addNullable("call_type", callType)
                payload.addNullable("type", type)

                // Room commands are chosen by type alone; cmd is never read.
                when (type) {
                    // For example, a message whose type equals TYPE_PARTICIPANT_ENTERED yields a
                    // ParticipantEnteredPushCommand built from the payload plus version,
                    // message_id, call_type and type.
                    Constants.TYPE_PARTICIPANT_ENTERED -> gson.fromJson(payload, ParticipantEnteredPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_CONNECTED -> gson.fromJson(payload, ParticipantConnectedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_EXITED -> gson.fromJson(payload, ParticipantExitedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_AUDIO_STATUS_CHANGED -> gson.fromJson(payload, ParticipantAudioStatusChangedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_VIDEO_STATUS_CHANGED -> gson.fromJson(payload, ParticipantVideoStatusChangedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_DISCONNECTED -> gson.fromJson(payload, ParticipantDisconnectedPushCommand::class.java)
                    Constants.TYPE_ROOM_DELETED -> gson.fromJson(payload, RoomDeletedPushCommand::class.java)
                    Constants.TYPE_ROOM_CUSTOM_ITEMS_UPDATED -> gson.fromJson(payload, RoomUpdateCustomItemsPushCommand::class.java)
                    Constants.TYPE_ROOM_CUSTOM_ITEMS_DELETED -> gson.fromJson(payload, RoomDeleteCustomItemsPushCommand::class.java)
                    Constants.TYPE_INVITATION_SENT -> gson.fromJson(payload, RoomInvitationSentPushCommand::class.java)
                    Constants.TYPE_INVITATION_RECEIVED -> gson.fromJson(payload, RoomInvitationReceivedPushCommand::class.java)
                    Constants.TYPE_INVITATION_ACCEPTED -> gson.fromJson(payload, RoomInvitationAcceptedPushCommand::class.java)
                    Constants.TYPE_INVITATION_DECLINED -> gson.fromJson(payload, RoomInvitationDeclinedPushCommand::class.java)
                    Constants.TYPE_INVITATION_CANCELED -> gson.fromJson(payload, RoomInvitationCanceledPushCommand::class.java)
                    else -> null
                }
            } catch (e: Exception) {
                // As in parsePushCommand, failures return null without a stack trace.
                null
            }
        }
    }
}
