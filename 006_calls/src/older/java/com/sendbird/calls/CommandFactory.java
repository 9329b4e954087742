/*
 * Turns JSON text from the server into typed command objects through one shared Gson instance.
 * parseApiCommand handles replies to requests. It returns an ErrorResponse when the error flag is
 * set, hands messages that carry "cmd" to parseCallCommand, and otherwise picks the response class
 * from the runtime type of the request. parseCallCommand dispatches on the "cmd" group and the
 * "type" field. It builds each command from the "payload" object after copying request_id and
 * message_id into it. Unparsable JSON, an unmatched type and Gson exceptions all end in a printed
 * stack trace and a null result, so callers must check for null.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.Gson;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

class CommandFactory {
    /**
     * Gson instances are thread-safe, so this single static instance serves every parse in the
     * class.
     */
    static final Gson sGson = new Gson();

    /**
     * Returns null instead of throwing when the text is not valid JSON or its top level is not an
     * object; for example "[1]" fails at getAsJsonObject and yields null.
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

        // The error check runs before the "cmd" check, so an error reply that also carries "cmd"
        // still becomes an ErrorResponse; only a true "error" counts, and a missing or false one
        // falls through.
        boolean isError = jsonObject.has("error") && jsonObject.get("error").getAsBoolean();
        if (isError) {
            return sGson.fromJson(jsonObject, ErrorResponse.class);
        } else if (jsonObject.has("cmd")) {
            return parseCallCommand(jsonObject);
        } else {
            // The request's class decides the response class; a request type not listed here falls
            // out of the chain and returns null.
            try {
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
        }

        return null;
    }

    /**
     * Entry point for raw text; it shares the null-on-bad-JSON rule of parseJson before
     * dispatching.
     */
    static Command parseCallCommand(String json) {
        JsonObject jsonObject = parseJson(json);
        if (jsonObject == null) {
            return null;
        }

        return parseCallCommand(jsonObject);
    }

    /**
     * Dispatch runs in three stages: login by top-level "type", then the error flag, then the
     * "cmd" group with a "type" inside it.
     */
    static Command parseCallCommand(JsonObject jsonObject) {
        try {
            // Login is matched before anything else and read from the whole top-level object, not
            // from "payload", because its fields sit at the top level.
            boolean isLogin = jsonObject.has("type") && "login".equals(jsonObject.get("type").getAsString());
            if (isLogin) {
                return sGson.fromJson(jsonObject, LoginPushCommand.class);
            }

            // The error check is repeated here because the String overload reaches this method
            // without going through parseApiCommand.
            boolean isError = jsonObject.has("error") && jsonObject.get("error").getAsBoolean();
            if (isError) {
                return sGson.fromJson(jsonObject, ErrorResponse.class);
            }

            // Missing fields default to an empty string rather than null, since switching on a
            // null String would throw; an empty cmd or type simply matches no case.
            String requestId = jsonObject.has("request_id") ? jsonObject.get("request_id").getAsString() : "";
            String cmdType = jsonObject.has("cmd") ? jsonObject.get("cmd").getAsString() : "";
            String type = jsonObject.has("type") ? jsonObject.get("type").getAsString() : "";
            String messageId = jsonObject.has("message_id") ? jsonObject.get("message_id").getAsString() : "";

            // A missing payload becomes an empty object so the IDs below can still be attached;
            // other top-level fields are not visible to the payload-based classes.
            JsonObject payloadJsonObject = jsonObject.has("payload") ? jsonObject.get("payload").getAsJsonObject() : new JsonObject();
            // Copying the envelope IDs into the payload lets each typed command read them as its
            // own fields; a payload key of the same name is overwritten.
            payloadJsonObject.addProperty("request_id", requestId);
            payloadJsonObject.addProperty("message_id", messageId);
            // Within CALL, a plain type such as "dial" is a server push, and the same name with
            // "_ack" is the reply to this client's request; for example cmd "CALL" with type
            // "dial_ack" yields a DialResponse.
            switch (cmdType) {
                case "CALL":
                    switch (type) {
                        // push: CALL
                        case "dial": {
                            return sGson.fromJson(payloadJsonObject, DialPushCommand.class);
                        }
                        case "cancel": {
                            return sGson.fromJson(payloadJsonObject, CancelPushCommand.class);
                        }
                        case "accept": {
                            return sGson.fromJson(payloadJsonObject, AcceptPushCommand.class);
                        }
                        case "other_device_accepted": {
                            return sGson.fromJson(payloadJsonObject, OtherDeviceAcceptedPushCommand.class);
                        }
                        case "decline": {
                            return sGson.fromJson(payloadJsonObject, DeclinePushCommand.class);
                        }
                        case "end": {
                            return sGson.fromJson(payloadJsonObject, EndPushCommand.class);
                        }
                        case "no_answer": {
                            return sGson.fromJson(payloadJsonObject, NoAnswerPushCommand.class);
                        }
                        case "timeout": {
                            return sGson.fromJson(payloadJsonObject, TimeoutPushCommand.class);
                        }
                        case "connection_lost": {
                            return sGson.fromJson(payloadJsonObject, ConnectionLostPushCommand.class);
                        }
                        case "unknown_end": {
                            return sGson.fromJson(payloadJsonObject, UnknownEndPushCommand.class);
                        }

                        // api: CALL
                        case "dial_ack": {
                            return sGson.fromJson(payloadJsonObject, DialResponse.class);
                        }
                        case "cancel_ack": {
                            return sGson.fromJson(payloadJsonObject, CancelResponse.class);
                        }
                        case "accept_ack": {
                            return sGson.fromJson(payloadJsonObject, AcceptResponse.class);
                        }
                        case "decline_ack": {
                            return sGson.fromJson(payloadJsonObject, DeclineResponse.class);
                        }
                        case "end_ack": {
                            return sGson.fromJson(payloadJsonObject, EndResponse.class);
                        }
                        case "no_answer_ack": {
                            return sGson.fromJson(payloadJsonObject, NoAnswerResponse.class);
                        }
                        case "timeout_ack": {
                            return sGson.fromJson(payloadJsonObject, TimeoutResponse.class);
                        }
                        case "connection_lost_ack": {
                            return sGson.fromJson(payloadJsonObject, ConnectionLostResponse.class);
                        }
                        case "unknown_end_ack": {
                            return sGson.fromJson(payloadJsonObject, UnknownEndResponse.class);
                        }
                    }
                    // An unknown CALL type breaks out of the switch and ends at the null return
                    // below.
                    break;
                // SGNL types carry session-negotiation data: offers, answers and candidates.
                case "SGNL":
                    switch (type) {
                        // push: SGNL
                        case "offer": {
                            return sGson.fromJson(payloadJsonObject, OfferPushCommand.class);
                        }
                        case "answer": {
                            return sGson.fromJson(payloadJsonObject, AnswerPushCommand.class);
                        }
                        case "candidate": {
                            return sGson.fromJson(payloadJsonObject, CandidatePushCommand.class);
                        }
                        case "remove_candidates": {
                            return sGson.fromJson(payloadJsonObject, RemoveCandidatesPushCommand.class);
                        }
                    }
                    break;
                // COMM types report a peer's audio or video status and custom-item changes.
                case "COMM":
                    switch (type) {
                        // push: COMM
                        case "audio": {
                            return sGson.fromJson(payloadJsonObject, AudioStatusPushCommand.class);
                        }
                        case "video": {
                            return sGson.fromJson(payloadJsonObject, VideoStatusPushCommand.class);
                        }
                        case "custom_items_update": {
                            return sGson.fromJson(payloadJsonObject, UpdateCustomItemsPushCommand.class);
                        }
                        case "custom_items_delete": {
                            return sGson.fromJson(payloadJsonObject, DeleteCustomItemsPushCommand.class);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure inside, such as a "payload" that is not an object or a non-primitive id
            // field, is printed and turned into null.
            e.printStackTrace();
        }

        return null;
    }
}
