/*
 * Turns JSON from the server into typed command objects with one shared Gson instance, which the
 * request classes also use to write their bodies. HTTP replies go through parseApiCommand, which
 * hands any body carrying a "cmd" field to the call-command parser and otherwise picks a response
 * class from the type of the request that was sent. Call commands are chosen by their cmd and type
 * pair and built from the payload object. Each failure, from bad JSON to an unknown pair or a
 * failed Gson read, ends in a null result rather than an exception.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.Gson;
import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

class CommandFactory {
    static final Gson sGson = new Gson();

    /**
     * Returns null, after printing the stack trace, when the text is not valid JSON or its top
     * level is not an object, since getAsJsonObject throws for arrays and primitives.
     */
    private static JsonObject parseJson(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static Command parseApiCommand(Request request, String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) {
            return null;
        }

        // A body with "cmd" is treated as a call command even when it answers one of the REST
        // requests below.
        if (jsonObject.has("cmd")) {    // websocket call type command
            return parseCallCommand(jsonObject);
        }
        try {
            // Each request class maps to its own response class; a request of any other type falls
            // through and yields null.
            if (request instanceof AuthenticateRequest) {
                return sGson.fromJson(json, AuthenticateResponse.class);
            } else if (request instanceof DirectCallLogListRequest) {
                return sGson.fromJson(json, DirectCallLogListResponse.class);
            } else if (request instanceof RegisterPushTokenRequest) {
                return sGson.fromJson(json, RegisterPushTokenResponse.class);
            } else if (request instanceof UnregisterPushTokenRequest) {
                return sGson.fromJson(json, UnregisterPushTokenResponse.class);
            } else if (request instanceof UnregisterAllPushTokensRequest) {
                return sGson.fromJson(json, UnregisterAllPushTokensResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static Command parseCallCommand(String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) {
            return null;
        }
        return parseCallCommand(jsonObject);
    }

    static Command parseCallCommand(JsonObject obj) {
        try {
            // An error reply is read from the whole top-level object, not from its payload, and
            // takes precedence over cmd and type.
            boolean isError = obj.has("error") && obj.get("error").getAsBoolean();
            if (isError) {
                return sGson.fromJson(obj, ErrorResponse.class);
            }

            // Missing fields default to the empty string, so a body with no cmd matches no case
            // below and returns null.
            String requestId = obj.has("request_id") ? obj.get("request_id").getAsString() : "";
            String command = obj.has("cmd") ? obj.get("cmd").getAsString() : "";
            String type = obj.has("type") ? obj.get("type").getAsString() : "";
            String messageId = obj.has("message_id") ? obj.get("message_id").getAsString() : "";
            // A "payload" that is present but not an object makes getAsJsonObject throw, and the
            // catch below turns that into null.
            JsonObject data = obj.has("payload") ? obj.get("payload").getAsJsonObject() : new JsonObject();

            // add extra info
            data.addProperty("request_id", requestId);
            // Together with the line above, this writes both IDs into the payload object of the
            // input tree so each command class can read them as plain fields;
            // {"cmd":"CALL","type":"dial","request_id":"r1","payload":{"call_id":"c"}} yields a
            // DialPushCommand read from {"call_id":"c","request_id":"r1","message_id":""}.
            data.addProperty("message_id", messageId);

            // Only CALL, SGNL and COMM are known, and with no default case any other cmd leaves
            // the switch and returns null. Within CALL, an "_ack" type maps to a response class
            // and the bare type to the matching push command, such as "end_ack" to EndResponse and
            // "end" to EndPushCommand.
            switch (command) {
                case "CALL": {
                    switch (type) {
                        case "dial_ack":
                            return sGson.fromJson(data, DialResponse.class);
                        // The constant is shared with DialPushCommand, so the type string that
                        // class is built with and the one matched here cannot drift apart.
                        case DialPushCommand.TYPE:
                            return sGson.fromJson(data, DialPushCommand.class);
                        case "cancel_ack":
                            return sGson.fromJson(data, CancelResponse.class);
                        case "cancel":
                            return sGson.fromJson(data, CancelPushCommand.class);
                        case "accept_ack":
                            return sGson.fromJson(data, AcceptResponse.class);
                        case "accept":
                            return sGson.fromJson(data, AcceptPushCommand.class);
                        case "other_device_accepted":
                            return sGson.fromJson(data, OtherDeviceAcceptedPushCommand.class);
                        case "decline_ack":
                            return sGson.fromJson(data, DeclineResponse.class);
                        case "decline":
                            return sGson.fromJson(data, DeclinePushCommand.class);
                        case "end_ack":
                            return sGson.fromJson(data, EndResponse.class);
                        case "end":
                            return sGson.fromJson(data, EndPushCommand.class);
                        case "no_answer_ack":
                            return sGson.fromJson(data, NoAnswerResponse.class);
                        case "no_answer":
                            return sGson.fromJson(data, NoAnswerPushCommand.class);
                        case "timeout_ack":
                            return sGson.fromJson(data, TimeoutResponse.class);
                        case "timeout":
                            return sGson.fromJson(data, TimeoutPushCommand.class);
                        case "connection_lost_ack":
                            return sGson.fromJson(data, ConnectionLostResponse.class);
                        case "connection_lost":
                            return sGson.fromJson(data, ConnectionLostPushCommand.class);
                        case "unknown_end_ack":
                            return sGson.fromJson(data, UnknownEndResponse.class);
                        case "unknown_end":
                            return sGson.fromJson(data, UnknownEndPushCommand.class);
                        default:
                            return null;
                    }
                }
                case "SGNL": {
                    switch (type) {
                        case OfferPushCommand.TYPE:
                            return sGson.fromJson(data, OfferPushCommand.class);
                        case "answer":
                            return sGson.fromJson(data, AnswerPushCommand.class);
                        case "candidate":
                            return sGson.fromJson(data, CandidatePushCommand.class);
                        case "remove_candidates":
                            return sGson.fromJson(data, RemoveCandidatesPushCommand.class);
                        default:
                            return null;
                    }
                }
                case "COMM": {
                    switch (type) {
                        case "audio":
                            return sGson.fromJson(data, AudioStatusPushCommand.class);
                        case "video":
                            return sGson.fromJson(data, VideoStatusPushCommand.class);
                        default:
                            return null;
                    }
                }
            }
        } catch (Exception e) {
            // A failed cast or Gson read while building the command is printed and reported as
            // null.
            e.printStackTrace();
        }
        return null;
    }
}
