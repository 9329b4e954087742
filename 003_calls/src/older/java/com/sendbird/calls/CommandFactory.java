/*
 * Turns raw JSON from the server into Command objects. parseApiCommand handles HTTP bodies: a body
 * with a cmd key is treated as a call envelope, and any other body is mapped to the response class
 * paired with the request's class. parseCallCommand unwraps call envelopes: error envelopes become
 * ErrorResponse, and the rest are picked by cmd and type and built from the payload. Bad JSON, an
 * unknown cmd/type pair and a mapping exception all end in a null result, the exceptions after a
 * printed stack trace.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.Gson;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

class CommandFactory {
    /**
     * One shared Gson instance, also used by the request classes to serialize their payloads.
     */
    static final Gson sGson = new Gson();

    /**
     * Returns null instead of throwing for malformed text, or for JSON that is not an object, such
     * as an array.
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
        if (jsonObject == null) return null;

        // A cmd key means the HTTP body is a call envelope, so the request's type is not
        // consulted.
        if (jsonObject.has("cmd")) {
            return parseCallCommand(jsonObject);
        }

        try {
            // The response class is picked by the request's runtime class; a request of any other
            // class falls through to null.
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
            } else if (request instanceof UpdateCustomItemsRequest) {
                return sGson.fromJson(json, UpdateCustomItemsResponse.class);
            } else if (request instanceof DeleteCustomItemsRequest) {
                return sGson.fromJson(json, DeleteCustomItemsResponse.class);
            } else if (request instanceof StatsLogRequest) {
                return sGson.fromJson(json, StatsLogResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entry point for WebSocket text: it parses the string, then delegates to the JsonObject
     * overload, and gives null on unparseable input.
     */
    static Command parseCallCommand(String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) return null;
        return parseCallCommand(jsonObject);
    }

    static Command parseCallCommand(JsonObject obj) {
        try {
            // An envelope flagged with error: true is mapped whole, not just its payload, to
            // ErrorResponse.
            boolean isError = obj.has("error") && obj.get("error").getAsBoolean();
            if (isError) {
                return sGson.fromJson(obj, ErrorResponse.class);
            }

            // Missing envelope keys default to "", and a missing payload to an empty object, so
            // the switches below compare against plain strings.
            String requestId = (obj.has("request_id")) ? obj.get("request_id").getAsString() : "";
            String command = (obj.has("cmd")) ? obj.get("cmd").getAsString() : "";
            String type = (obj.has("type")) ? obj.get("type").getAsString() : "";
            String messageId = (obj.has("message_id")) ? obj.get("message_id").getAsString() : "";
            JsonObject data = (obj.has("payload")) ? obj.get("payload").getAsJsonObject() : new JsonObject();
            // request_id and message_id are copied into the payload so Gson fills mRequestId and
            // mMessageId on responses and push commands; they overwrite any same-named payload
            // keys. Example:
            // {"cmd":"CALL","type":"accept_ack","request_id":"r1","payload":{"call_id":"c9"}}
            // becomes data {"call_id":"c9","request_id":"r1","message_id":""}, and then an
            // AcceptResponse with request id r1.
            data.addProperty("request_id", requestId);
            data.addProperty("message_id", messageId);

            // Each cmd has its own switch; an unknown cmd, or a type not listed under it, drops
            // through to return null.
            if (command.equals("CALL")) {
                switch (type) {
                    // Types ending in _ack map to responses, and the bare types map to server
                    // pushes.
                    case "dial_ack":
                        return sGson.fromJson(data, DialResponse.class);
                    case "dial":
                        return sGson.fromJson(data, DialPushCommand.class);
                    case AcceptResponse.TYPE:
                        return sGson.fromJson(data, AcceptResponse.class);
                    case AcceptPushCommand.TYPE:
                        return sGson.fromJson(data, AcceptPushCommand.class);
                    case CancelResponse.TYPE:
                        return sGson.fromJson(data, CancelResponse.class);
                    case CancelPushCommand.TYPE:
                        return sGson.fromJson(data, CancelPushCommand.class);
                    case "decline_ack":
                        return sGson.fromJson(data, DeclineResponse.class);
                    case DeclinePushCommand.TYPE:
                        return sGson.fromJson(data, DeclinePushCommand.class);
                    case "end_ack":
                        return sGson.fromJson(data, EndResponse.class);
                    case "end":
                        return sGson.fromJson(data, EndPushCommand.class);
                    case ConnectionLostResponse.TYPE:
                        return sGson.fromJson(data, ConnectionLostResponse.class);
                    case ConnectionLostPushCommand.TYPE:
                        return sGson.fromJson(data, ConnectionLostPushCommand.class);
                    case "no_answer_ack":
                        return sGson.fromJson(data, NoAnswerResponse.class);
                    case "no_answer":
                        return sGson.fromJson(data, NoAnswerPushCommand.class);
                    case "unknown_end_ack":
                        return sGson.fromJson(data, UnknownEndResponse.class);
                    case "unknown_end":
                        return sGson.fromJson(data, UnknownEndPushCommand.class);
                    case "other_device_accepted":
                        return sGson.fromJson(data, OtherDeviceAcceptedPushCommand.class);
                    case "timeout_ack":
                        return sGson.fromJson(data, TimeoutResponse.class);
                    case "timeout":
                        return sGson.fromJson(data, TimeoutPushCommand.class);
                }
            } else if (command.equals("SGNL")) {
                switch (type) {
                    case "offer":
                        return sGson.fromJson(data, OfferPushCommand.class);
                    case AnswerPushCommand.TYPE:
                        return sGson.fromJson(data, AnswerPushCommand.class);
                    case CandidatePushCommand.TYPE:
                        return sGson.fromJson(data, CandidatePushCommand.class);
                    case "remove_candidates":
                        return sGson.fromJson(data, RemoveCandidatesPushCommand.class);
                }
            } else if (command.equals("COMM")) {
                switch (type) {
                    case "video":
                        return sGson.fromJson(data, VideoStatusPushCommand.class);
                    case AudioStatusPushCommand.TYPE:
                        return sGson.fromJson(data, AudioStatusPushCommand.class);
                    case "custom_items_update":
                        return sGson.fromJson(data, UpdateCustomItemsPushCommand.class);
                    case "custom_items_delete":
                        return sGson.fromJson(data, DeleteCustomItemsPushCommand.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for unmatched cmd/type pairs and after any exception during mapping.
        return null;
    }
}
