/*
 * Stand-in for the calls server: direct (one-to-one) calls.
 *
 * Routes each call's messages between the caller's client and the callee's clients, replies with the ack of
 * each request on the channel it came on (socket or HTTP), and pushes what each step implies to the other
 * party and to the user's other devices. Sequential messages (dial, accept, the end family, offer/answer/
 * candidates and their acks) carry a sequence_number counted per receiving client and call from 0 upward;
 * a client the stand-in has not met yet (reached by push or replay) starts from the number of messages sent
 * to all of its user's clients. Every message sent is kept per call for the missed-signal replay.
 */
package com.sendbird.calls.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sendbird.calls.stub.server.CallsServer.ApiError;
import com.sendbird.calls.stub.server.CallsServer.Conn;
import com.sendbird.calls.stub.server.CallsServer.PushToken;
import com.sendbird.calls.stub.server.CallsServer.Req;
import com.sendbird.calls.stub.server.CallsServer.User;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.sendbird.calls.stub.server.CallsServer.bool;
import static com.sendbird.calls.stub.server.CallsServer.csv;
import static com.sendbird.calls.stub.server.CallsServer.newId;
import static com.sendbird.calls.stub.server.CallsServer.obj;
import static com.sendbird.calls.stub.server.CallsServer.str;
import static com.sendbird.calls.stub.server.CallsServer.stringMap;
import static com.sendbird.calls.stub.server.CallsServer.toJson;
import static com.sendbird.calls.stub.server.CallsServer.toJsonArray;

/**
 * Keeps each dialed call in memory by id and moves it from dialing to accepted to ended. handle
 * picks a request method by cmd and type; that method checks the user with requireCall, updates
 * the Call, builds the ack with reply and pushes to the other party with send or sendToPeer. Once
 * a call has ended, a later end request changes nothing and its ack carries the stored log.
 * Sequence numbers come from the clientSeq, userSeq and clientUser maps of each Call, and the
 * counter method seeds a client's count before its first number is taken. missedSignal rebuilds a
 * client's messages from the signals list, which send and the sequential replies append to.
 */
final class DirectCalls {
    private static final String DIALING = "dialing";
    private static final String ACCEPTED = "accepted";
    private static final String ENDED = "ended";

    /** End-family request type -> [ack type, end_result]. */
    private static final Map<String, String[]> END_TYPES = new HashMap<>();

    static {
        END_TYPES.put(Wire.TYPE_CANCEL, new String[]{Wire.TYPE_CANCEL_ACK, Wire.RESULT_CANCELED});
        END_TYPES.put(Wire.TYPE_DECLINE, new String[]{Wire.TYPE_DECLINE_ACK, Wire.RESULT_DECLINED});
        END_TYPES.put(Wire.TYPE_END, new String[]{Wire.TYPE_END_ACK, Wire.RESULT_COMPLETED});
        END_TYPES.put(Wire.TYPE_NO_ANSWER, new String[]{Wire.TYPE_NO_ANSWER_ACK, Wire.RESULT_NO_ANSWER});
        END_TYPES.put(Wire.TYPE_TIMEOUT, new String[]{Wire.TYPE_TIMEOUT_ACK, Wire.RESULT_TIMED_OUT});
        END_TYPES.put(Wire.TYPE_CONNECTION_LOST, new String[]{Wire.TYPE_CONNECTION_LOST_ACK, Wire.RESULT_CONNECTION_LOST});
        END_TYPES.put(Wire.TYPE_UNKNOWN_END, new String[]{Wire.TYPE_UNKNOWN_END_ACK, Wire.RESULT_UNKNOWN});
    }

    private final CallsServer server;
    private final Map<String, Call> calls = new LinkedHashMap<>();

    DirectCalls(CallsServer server) {
        this.server = server;
    }

    /**
     * Handles one client envelope; returns the reply for the request's channel, or null when the request
     * expects none. deliveryType names the channel ("ws" or "api").
     */
    JsonObject handle(JsonObject envelope, User user, String clientId, Conn conn, String deliveryType) {
        String cmd = String.valueOf(str(envelope, "cmd"));
        String type = String.valueOf(str(envelope, "type"));
        String requestId = str(envelope, "request_id");
        JsonObject payload = obj(envelope, "payload");
        if (payload == null) {
            payload = new JsonObject();
        }
        Ctx ctx = new Ctx(user, clientId, requestId, deliveryType);
        switch (cmd + "/" + type) {
            case Wire.CALL + "/" + Wire.TYPE_DIAL:
                return dial(ctx, payload);
            case Wire.CALL + "/" + Wire.TYPE_ACCEPT:
                return accept(ctx, payload);
            case Wire.CALL + "/" + Wire.TYPE_HOLD:
                return hold(ctx, payload);
            case Wire.SGNL + "/" + Wire.TYPE_OFFER:
            case Wire.SGNL + "/" + Wire.TYPE_ANSWER:
            case Wire.SGNL + "/" + Wire.TYPE_CANDIDATE:
            case Wire.SGNL + "/" + Wire.TYPE_REMOVE_CANDIDATE:
                return relaySignal(ctx, type, payload);
            case Wire.SGNL + "/" + Wire.TYPE_ALIVE:
                return alive(ctx, payload);
            case Wire.SGNL + "/" + Wire.TYPE_CONNECTED:
                return connected(ctx, payload);
            case Wire.COMM + "/" + Wire.TYPE_AUDIO:
            case Wire.COMM + "/" + Wire.TYPE_VIDEO:
            case Wire.COMM + "/" + Wire.TYPE_RECORDING:
                return mediaStatus(ctx, type, payload);
            default:
                if (Wire.CALL.equals(cmd) && END_TYPES.containsKey(type)) {
                    return end(ctx, type, payload);
                }
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown command " + cmd + "/" + type + ".");
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // requests

    private JsonObject dial(Ctx ctx, JsonObject p) {
        String calleeId = str(p, "callee_id");
        if (calleeId == null || calleeId.isEmpty()) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "callee_id is required.");
        }
        if (calleeId.equals(ctx.user.id)) {
            throw new ApiError(Wire.ERR_DIAL_MYSELF, "Cannot dial yourself.");
        }
        User callee = server.users.get(calleeId);
        if (callee == null) {
            throw new ApiError(Wire.ERR_CALLEE_DOES_NOT_EXIST, "The callee does not exist.");
        }
        if (!callee.authenticated) {
            throw new ApiError(Wire.ERR_CALLEE_NEVER_AUTHENTICATE, "The callee has never authenticated.");
        }
        boolean video = bool(p, "is_video_call", false);
        Call call = new Call(newId(), video, ctx.user, callee, ctx.clientId, server.now());
        call.callerConstraints = constraints(obj(p, "constraints"), video);
        call.callerCapabilities = p.has("capabilities") && p.get("capabilities").isJsonArray()
                ? p.getAsJsonArray("capabilities") : new JsonArray();
        call.customItems.putAll(stringMap(obj(p, "custom_items")));
        call.customItemsAffectedAt = call.createdAt;
        call.sbChat = obj(p, "sb_chat");
        call.callerAudio = bool(call.callerConstraints, "audio", true);
        call.callerVideo = video && bool(call.callerConstraints, "video", true);
        call.shortLivedToken = newId();
        calls.put(call.id, call);

        JsonObject ackPayload = new JsonObject();
        ackPayload.addProperty("call_id", call.id);
        ackPayload.addProperty("is_video_call", video);
        ackPayload.add("caller", dcUser(call.caller, Wire.ROLE_CALLER));
        ackPayload.add("callee", dcUser(call.callee, Wire.ROLE_CALLEE));
        JsonObject ack = reply(ctx, call, Wire.TYPE_DIAL_ACK, ackPayload, true);

        JsonObject push = new JsonObject();
        push.addProperty("call_id", call.id);
        push.addProperty("is_video_call", video);
        push.add("caller", dcUser(call.caller, Wire.ROLE_CALLER));
        push.add("callee", dcUser(call.callee, Wire.ROLE_CALLEE));
        push.add("constraints", call.callerConstraints);
        push.add("capabilities", call.callerCapabilities);
        push.add("custom_items", toJson(call.customItems));
        push.add("turn_credential", turnCredential(call, callee));
        push.addProperty("sbcall_short_lived_token", call.shortLivedToken);
        if (call.sbChat != null) {
            push.add("sb_chat", call.sbChat);
        }
        send(call, callee.id, null, null, Wire.CALL, Wire.TYPE_DIAL, push, true, true);
        return ack;
    }

    /** The callee's receipt of a dial (HTTP only, authorised by the dial's short-lived token). */
    JsonObject dialReceived(JsonObject envelope, String shortLivedToken, String clientId) {
        JsonObject p = obj(envelope, "payload");
        Call call = p == null ? null : calls.get(str(p, "call_id"));
        if (call == null) {
            throw new ApiError(Wire.ERR_CALL_DOES_NOT_EXIST, "The call does not exist.");
        }
        if (shortLivedToken == null || !shortLivedToken.equals(call.shortLivedToken)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Invalid short-lived token.", 401);
        }
        JsonObject deliveryInfo = obj(p, "delivery_info");
        String receivedType = str(p, "received_type");
        call.dialReceivedBy.add(clientId);
        if (!ENDED.equals(call.state)) {
            JsonObject push = new JsonObject();
            push.addProperty("call_id", call.id);
            push.add("callee_delivery_info", deliveryInfo != null ? deliveryInfo : new JsonObject());
            push.addProperty("received_type", receivedType);
            send(call, call.caller.id, call.callerClientId, null, Wire.CALL, Wire.TYPE_DIAL_RCV, push, false, false);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("call_id", call.id);
        reply.addProperty("received_type", receivedType);
        reply.addProperty("received_clients", call.dialReceivedBy.size());
        return reply;
    }

    private JsonObject accept(Ctx ctx, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        if (!call.isCallee(ctx.user)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Only the callee can accept.");
        }
        if (!DIALING.equals(call.state)) {
            throw new ApiError(Wire.ERR_INVALID_CALL_STATUS, "The call is " + call.state + ".");
        }
        call.state = ACCEPTED;
        call.calleeClientId = ctx.clientId;
        call.calleeConstraints = constraints(obj(p, "constraints"), call.video);
        call.calleeCapabilities = p.has("capabilities") && p.get("capabilities").isJsonArray()
                ? p.getAsJsonArray("capabilities") : new JsonArray();
        call.calleeAudio = bool(call.calleeConstraints, "audio", true);
        call.calleeVideo = call.video && bool(call.calleeConstraints, "video", true);

        JsonObject ackPayload = new JsonObject();
        ackPayload.addProperty("call_id", call.id);
        JsonObject ack = reply(ctx, call, Wire.TYPE_ACCEPT_ACK, ackPayload, true);

        JsonObject push = new JsonObject();
        push.addProperty("call_id", call.id);
        push.add("constraints", call.calleeConstraints);
        push.add("capabilities", call.calleeCapabilities);
        push.add("turn_credential", turnCredential(call, call.caller));
        send(call, call.caller.id, call.callerClientId, null, Wire.CALL, Wire.TYPE_ACCEPT, push, true, true);

        JsonObject others = new JsonObject();
        others.addProperty("call_id", call.id);
        send(call, call.callee.id, null, ctx.clientId, Wire.CALL, Wire.TYPE_OTHER_DEVICE_ACCEPTED, others, false, true);
        return ack;
    }

    private JsonObject end(Ctx ctx, String type, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        String ackType = END_TYPES.get(type)[0];
        String result = END_TYPES.get(type)[1];
        boolean byCaller = call.isCaller(ctx.user);
        if (byCaller && !call.callerClientId.isEmpty() && !call.callerClientId.equals(ctx.clientId)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "The call was made from another device.");
        }
        if (Wire.TYPE_CANCEL.equals(type) && !byCaller) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Only the caller can cancel.");
        }
        if (Wire.TYPE_DECLINE.equals(type) && byCaller) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Only the callee can decline.");
        }
        String role = byCaller ? Wire.ROLE_CALLER : Wire.ROLE_CALLEE;
        if (ENDED.equals(call.state)) {
            // already ended (e.g. both ringing timers fired): the ack carries the stored log
            return endAck(ctx, call, ackType, role);
        }
        boolean accepted = ACCEPTED.equals(call.state);
        if (!byCaller && accepted && !call.calleeClientId.equals(ctx.clientId)) {
            throw new ApiError(Wire.ERR_INVALID_CALL_STATUS, "The call was accepted on another device.");
        }
        if (!byCaller && Wire.TYPE_DECLINE.equals(type)) {
            call.calleeClientId = ctx.clientId;
        }
        call.state = ENDED;
        call.endResult = result;
        call.endedBy = ctx.user.id;
        call.endedAt = server.now();
        JsonObject ack = endAck(ctx, call, ackType, role);
        if (byCaller) {
            if (accepted) {
                send(call, call.callee.id, call.calleeClientId, null, Wire.CALL, type, endPayload(call, Wire.ROLE_CALLEE), true, true);
            } else {
                send(call, call.callee.id, null, null, Wire.CALL, type, endPayload(call, Wire.ROLE_CALLEE), true, true);
            }
        } else {
            send(call, call.caller.id, call.callerClientId, null, Wire.CALL, type, endPayload(call, Wire.ROLE_CALLER), true, true);
            if (!accepted) {
                send(call, call.callee.id, null, ctx.clientId, Wire.CALL, type, endPayload(call, Wire.ROLE_CALLEE), true, true);
            }
        }
        return ack;
    }

    private JsonObject endAck(Ctx ctx, Call call, String ackType, String role) {
        return reply(ctx, call, ackType, endPayload(call, role), true);
    }

    private JsonObject endPayload(Call call, String role) {
        JsonObject payload = new JsonObject();
        payload.addProperty("call_id", call.id);
        payload.add("ended_call", log(call, role));
        return payload;
    }

    private JsonObject hold(Ctx ctx, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        if (!ACCEPTED.equals(call.state)) {
            throw new ApiError(Wire.ERR_INVALID_CALL_STATUS, "The call is " + call.state + ".");
        }
        requireParticipantClient(call, ctx);
        boolean onHold = bool(p, "is_on_hold", false);
        if (onHold) {
            call.holdedBy.add(ctx.user.id);
        } else {
            call.holdedBy.remove(ctx.user.id);
        }
        JsonObject ackPayload = new JsonObject();
        ackPayload.addProperty("call_id", call.id);
        ackPayload.add("holded_by", toJsonArray(call.holdedBy));
        ackPayload.addProperty("is_relayed", false);
        JsonObject ack = reply(ctx, call, Wire.TYPE_HOLD_ACK, ackPayload, false);

        JsonObject push = new JsonObject();
        push.addProperty("call_id", call.id);
        push.add("holded_by", toJsonArray(call.holdedBy));
        push.addProperty("is_peer_on_hold", onHold);
        push.addProperty("is_relayed", false);
        sendToPeer(call, ctx, Wire.CALL, Wire.TYPE_HOLD, push, false);
        return ack;
    }

    private JsonObject relaySignal(Ctx ctx, String type, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        if (ENDED.equals(call.state)) {
            return null;
        }
        if (!ACCEPTED.equals(call.state)) {
            throw new ApiError(Wire.ERR_INVALID_CALL_STATUS, "The call is not accepted yet.");
        }
        requireParticipantClient(call, ctx);
        JsonObject push = p.deepCopy();
        push.remove("request_id");
        sendToPeer(call, ctx, Wire.SGNL, type, push, true);
        return null;
    }

    private JsonObject alive(Ctx ctx, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        long now = server.now();
        JsonObject ackPayload = new JsonObject();
        ackPayload.addProperty("call_id", call.id);
        ackPayload.addProperty("alive_at", now);
        return reply(ctx, call, Wire.TYPE_ALIVE_ACK, ackPayload, false);
    }

    private JsonObject connected(Ctx ctx, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        if (ACCEPTED.equals(call.state) && call.startedAt == 0) {
            call.startedAt = server.now();
        }
        JsonObject connection = obj(p, "connection");
        if (connection != null) {
            if (call.isCaller(ctx.user)) {
                call.callerConnection = connection;
            } else {
                call.calleeConnection = connection;
            }
        }
        return null;
    }

    private JsonObject mediaStatus(Ctx ctx, String type, JsonObject p) {
        Call call = requireCall(str(p, "call_id"), ctx.user);
        boolean byCaller = call.isCaller(ctx.user);
        if (Wire.TYPE_RECORDING.equals(type)) {
            JsonObject recording = Wire.RECORDING_ON.equals(str(p, "recording_status")) ? p.deepCopy() : null;
            if (recording != null) {
                recording.remove("call_id");
                recording.remove("request_id");
            }
            if (byCaller) {
                call.callerRecording = recording;
            } else {
                call.calleeRecording = recording;
            }
        } else {
            boolean enabled = bool(p, "is_enabled", true);
            if (Wire.TYPE_AUDIO.equals(type)) {
                if (byCaller) {
                    call.callerAudio = enabled;
                } else {
                    call.calleeAudio = enabled;
                }
            } else if (byCaller) {
                call.callerVideo = enabled;
            } else {
                call.calleeVideo = enabled;
            }
        }
        if (!ENDED.equals(call.state)) {
            JsonObject push = p.deepCopy();
            push.remove("request_id");
            sendToPeer(call, ctx, Wire.COMM, type, push, false);
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------
    // REST

    /** PUT/DELETE /v1/direct_calls/{call_id}/custom_items */
    JsonObject customItems(Req req, User user, String clientId, String callId) {
        Call call = requireCall(callId, user);
        JsonObject body = req.json();
        List<String> changed = new ArrayList<>();
        String pushType;
        if (req.is("PUT")) {
            Map<String, String> items = stringMap(obj(body, "custom_items"));
            call.customItems.putAll(items);
            changed.addAll(items.keySet());
            pushType = Wire.TYPE_CUSTOM_ITEMS_UPDATE;
        } else {
            List<String> keys = new ArrayList<>();
            if (body.has("keys") && body.get("keys").isJsonArray()) {
                body.getAsJsonArray("keys").forEach(k -> keys.add(k.getAsString()));
            } else {
                keys.addAll(call.customItems.keySet());
            }
            for (String key : keys) {
                if (call.customItems.remove(key) != null) {
                    changed.add(key);
                }
            }
            pushType = Wire.TYPE_CUSTOM_ITEMS_DELETE;
        }
        call.customItemsAffectedAt = server.now();
        String listKey = req.is("PUT") ? "updated" : "deleted";
        JsonObject reply = new JsonObject();
        reply.addProperty("call_id", call.id);
        reply.add("custom_items", toJson(call.customItems));
        reply.add(listKey, toJsonArray(changed));
        reply.addProperty("affected_at", call.customItemsAffectedAt);

        if (!changed.isEmpty()) {
            if (!call.callerClientId.equals(clientId)) {
                send(call, call.caller.id, call.callerClientId, null, Wire.COMM, pushType, reply.deepCopy(), false, false);
            }
            if (!call.calleeClientId.isEmpty()) {
                if (!call.calleeClientId.equals(clientId)) {
                    send(call, call.callee.id, call.calleeClientId, null, Wire.COMM, pushType, reply.deepCopy(), false, false);
                }
            } else {
                send(call, call.callee.id, null, clientId, Wire.COMM, pushType, reply.deepCopy(), false, false);
            }
        }
        return reply;
    }

    /** GET /v1/users/{user_id}/calls: the user's ended calls, newest first, filtered and paged. */
    JsonObject callLogs(Req req, User user) {
        String role = normalizeRole(req.params.get("role"));
        List<String> results = new ArrayList<>();
        for (String r : csv(req.params.get("end_result"))) {
            results.add(r.toLowerCase(Locale.ROOT));
        }
        int limit = (int) Math.max(1, Math.min(100, CallsServer.parseLong(req.params.get("limit"), 10)));
        int offset = (int) Math.max(0, CallsServer.parseLong(req.params.get("next"), 0));

        List<Call> matching = new ArrayList<>();
        for (Call call : calls.values()) {
            if (!ENDED.equals(call.state) || !(call.isCaller(user) || call.isCallee(user))) {
                continue;
            }
            String myRole = call.isCaller(user) ? Wire.ROLE_CALLER : Wire.ROLE_CALLEE;
            if (role != null && !role.equals(myRole)) {
                continue;
            }
            if (!results.isEmpty() && !results.contains(call.endResult)) {
                continue;
            }
            matching.add(call);
        }
        matching.sort(Comparator.comparingLong((Call c) -> c.createdAt).reversed());
        JsonArray logs = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
            Call call = matching.get(i);
            logs.add(log(call, call.isCaller(user) ? Wire.ROLE_CALLER : Wire.ROLE_CALLEE));
        }
        boolean hasNext = offset + limit < matching.size();
        JsonObject reply = new JsonObject();
        reply.add("calls", logs);
        if (hasNext) {
            reply.addProperty("next", String.valueOf(offset + limit));
        }
        reply.addProperty("has_next", hasNext);
        return reply;
    }

    private static String normalizeRole(String role) {
        if (role == null || role.isEmpty()) {
            return null;
        }
        String r = role.toLowerCase(Locale.ROOT);
        if (r.endsWith("caller")) {
            return Wire.ROLE_CALLER;
        }
        if (r.endsWith("callee")) {
            return Wire.ROLE_CALLEE;
        }
        return r;
    }

    /**
     * GET /v1/direct_calls/missed_signal: for each asked call (or, without call_ids, each call ringing for the
     * user) the messages this client should have received, and a snapshot of the remote party.
     */
    JsonObject missedSignal(Req req, User user, String clientId) {
        List<Call> selected = new ArrayList<>();
        List<String> ids = csv(req.params.get("call_ids"));
        if (ids.isEmpty()) {
            for (Call call : calls.values()) {
                if (DIALING.equals(call.state) && call.isCallee(user)) {
                    selected.add(call);
                }
            }
        } else {
            for (String id : ids) {
                Call call = calls.get(id);
                if (call != null && (call.isCaller(user) || call.isCallee(user))) {
                    selected.add(call);
                }
            }
        }
        JsonArray lists = new JsonArray();
        for (Call call : selected) {
            boolean caller = call.isCaller(user);
            counter(call, user.id, clientId);
            JsonArray signals = new JsonArray();
            for (Signal s : call.signals) {
                boolean forMe = s.userId.equals(user.id)
                        && (s.toClient == null ? !clientId.equals(s.exceptClient) : s.toClient.equals(clientId));
                // another device's answer tells this one the call was taken elsewhere
                boolean otherAnswer = !caller && !call.calleeClientId.isEmpty() && !call.calleeClientId.equals(clientId)
                        && call.calleeClientId.equals(s.toClient)
                        && (Wire.TYPE_ACCEPT_ACK.equals(str(s.envelope, "type")) || Wire.TYPE_DECLINE_ACK.equals(str(s.envelope, "type")));
                if (forMe || otherAnswer) {
                    signals.add(withDelivery(s.envelope, Wire.DELIVERY_RETRIEVING));
                }
            }
            JsonObject list = new JsonObject();
            list.addProperty("call_id", call.id);
            list.addProperty("caller_client_id", call.callerClientId);
            list.addProperty("callee_client_id", call.calleeClientId);
            list.addProperty("user_role", caller ? Wire.ROLE_CALLER : Wire.ROLE_CALLEE);
            list.add("signal_seq", signals);
            list.add("signal_snapshot", snapshot(call, caller));
            lists.add(list);
        }
        JsonObject reply = new JsonObject();
        reply.add("call_signal", lists);
        return reply;
    }

    /** The remote party's state as the missed-signal replay reports it. */
    private JsonObject snapshot(Call call, boolean forCaller) {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("call_id", call.id);
        snapshot.addProperty(Wire.SNAPSHOT_AUDIO, forCaller ? call.calleeAudio : call.callerAudio);
        snapshot.addProperty(Wire.SNAPSHOT_VIDEO, forCaller ? call.calleeVideo : call.callerVideo);
        JsonObject items = new JsonObject();
        items.add(Wire.SNAPSHOT_CUSTOM_ITEMS_MAP, toJson(call.customItems));
        items.addProperty(Wire.SNAPSHOT_CUSTOM_ITEMS_AFFECTED_AT, call.customItemsAffectedAt);
        snapshot.add(Wire.SNAPSHOT_CUSTOM_ITEMS, items);
        JsonObject recording = forCaller ? call.calleeRecording : call.callerRecording;
        if (recording != null) {
            snapshot.add(Wire.SNAPSHOT_RECORDING, recording);
        }
        return snapshot;
    }

    Call requireCall(String callId, User user) {
        Call call = callId == null ? null : calls.get(callId);
        if (call == null) {
            throw new ApiError(Wire.ERR_CALL_DOES_NOT_EXIST, "The call does not exist.");
        }
        if (!call.isCaller(user) && !call.isCallee(user)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Not a participant of the call.");
        }
        return call;
    }

    private static void requireParticipantClient(Call call, Ctx ctx) {
        String expected = call.isCaller(ctx.user) ? call.callerClientId : call.calleeClientId;
        if (!expected.isEmpty() && !expected.equals(ctx.clientId)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "The call is held by another device.");
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // messages

    private static JsonObject envelope(String cmd, String type, JsonObject payload, String requestId) {
        JsonObject env = new JsonObject();
        env.addProperty("version", 1);
        if (requestId != null) {
            env.addProperty("request_id", requestId);
        }
        env.addProperty("cmd", cmd);
        env.addProperty("type", type);
        env.addProperty("message_id", newId());
        env.add("payload", payload);
        return env;
    }

    private static JsonObject withDelivery(JsonObject envelope, String deliveryType) {
        JsonObject copy = envelope.deepCopy();
        JsonObject info = new JsonObject();
        info.addProperty("type", deliveryType);
        copy.add("delivery_info", info);
        return copy;
    }

    /** The reply (ack) to the requesting client, numbered when sequential and kept for the replay. */
    private JsonObject reply(Ctx ctx, Call call, String type, JsonObject payload, boolean sequential) {
        JsonObject env = envelope(cmdOf(type), type, payload, ctx.requestId);
        if (sequential) {
            env.addProperty("sequence_number", takeTargeted(call, ctx.user.id, ctx.clientId));
            call.signals.add(new Signal(ctx.user.id, ctx.clientId, null, env));
        }
        return withDelivery(env, ctx.deliveryType == null ? Wire.DELIVERY_API : ctx.deliveryType);
    }

    private static String cmdOf(String ackType) {
        return Wire.TYPE_ALIVE_ACK.equals(ackType) ? Wire.SGNL : Wire.CALL;
    }

    /** Sends to the other participant's client (or, before an accept, to the callee's clients). */
    private void sendToPeer(Call call, Ctx ctx, String cmd, String type, JsonObject payload, boolean sequential) {
        if (call.isCaller(ctx.user)) {
            if (!call.calleeClientId.isEmpty()) {
                send(call, call.callee.id, call.calleeClientId, null, cmd, type, payload, sequential, false);
            } else {
                send(call, call.callee.id, null, null, cmd, type, payload, sequential, false);
            }
        } else {
            send(call, call.caller.id, call.callerClientId, null, cmd, type, payload, sequential, false);
        }
    }

    /**
     * Sends a push to one client (toClient) or to all clients of a user but exceptClient, over their sockets,
     * and when viaPush also into the push queue of devices without a socket. Kept for the replay.
     */
    private void send(Call call, String userId, String toClient, String exceptClient, String cmd, String type,
                      JsonObject payload, boolean sequential, boolean viaPush) {
        JsonObject base = envelope(cmd, type, payload, null);
        if (toClient != null) {
            if (sequential) {
                base.addProperty("sequence_number", takeTargeted(call, userId, toClient));
            }
            call.signals.add(new Signal(userId, toClient, null, base));
            Conn conn = server.socketOf(toClient);
            if (conn != null && conn.userId.equals(userId)) {
                conn.send(withDelivery(base, Wire.DELIVERY_WS));
            } else if (viaPush) {
                for (PushToken t : server.tokensOf(userId)) {
                    if (t.clientId == null || t.clientId.isEmpty() || t.clientId.equals(toClient)) {
                        server.enqueuePush(t, withDelivery(base, Wire.DELIVERY_PUSH), Wire.RECEIVER_CLIENT, toClient);
                    }
                }
            }
            return;
        }
        List<Conn> conns = new ArrayList<>();
        for (Conn c : server.socketsOfUser(userId)) {
            if (!c.clientId.equals(exceptClient)) {
                conns.add(c);
                counter(call, userId, c.clientId);
            }
        }
        Map<String, Integer> numbers = new HashMap<>();
        if (sequential) {
            int userNumber = call.userSeq.getOrDefault(userId, 0);
            for (Map.Entry<String, String> known : call.clientUser.entrySet()) {
                String client = known.getKey();
                if (known.getValue().equals(userId) && !client.equals(exceptClient)) {
                    int n = call.clientSeq.get(client);
                    numbers.put(client, n);
                    call.clientSeq.put(client, n + 1);
                }
            }
            call.userSeq.put(userId, userNumber + 1);
            base.addProperty("sequence_number", userNumber);
        }
        call.signals.add(new Signal(userId, null, exceptClient, base));
        for (Conn c : conns) {
            JsonObject copy = withDelivery(base, Wire.DELIVERY_WS);
            if (sequential) {
                copy.addProperty("sequence_number", numbers.get(c.clientId));
            }
            c.send(copy);
        }
        if (viaPush) {
            for (PushToken t : server.tokensOf(userId)) {
                if (t.clientId != null && (server.hasSocket(t.clientId) || t.clientId.equals(exceptClient))) {
                    continue;
                }
                server.enqueuePush(t, withDelivery(base, Wire.DELIVERY_PUSH),
                        exceptClient == null ? Wire.RECEIVER_USER : Wire.RECEIVER_SIBLING, exceptClient);
            }
        }
    }

    /** The next sequence number of a client for a call, first set from what its user's clients all got. */
    private static int counter(Call call, String userId, String clientId) {
        call.clientUser.putIfAbsent(clientId, userId);
        return call.clientSeq.computeIfAbsent(clientId, k -> call.userSeq.getOrDefault(userId, 0));
    }

    private static int takeTargeted(Call call, String userId, String clientId) {
        int n = counter(call, userId, clientId);
        call.clientSeq.put(clientId, n + 1);
        return n;
    }

    // ------------------------------------------------------------------------------------------------------
    // models

    private static JsonObject constraints(JsonObject given, boolean video) {
        JsonObject c = new JsonObject();
        c.addProperty("audio", bool(given, "audio", true));
        c.addProperty("video", bool(given, "video", video));
        return c;
    }

    private static JsonObject dcUser(User user, String role) {
        JsonObject o = user.json();
        o.addProperty("role", role);
        return o;
    }

    private JsonObject turnCredential(Call call, User user) {
        JsonObject turn = new JsonObject();
        JsonArray urls = new JsonArray();
        urls.add("turn:" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "?transport=udp");
        turn.add("turn_urls", urls);
        turn.addProperty("username", (call.createdAt / 1000 + 86_400) + ":" + user.id);
        turn.addProperty("password", newId());
        turn.addProperty("transport_policy", "all");
        return turn;
    }

    /** The call log as the given party sees it. */
    private static JsonObject log(Call call, String role) {
        JsonObject log = new JsonObject();
        log.addProperty("call_id", call.id);
        log.addProperty("started_at", call.startedAt);
        log.addProperty("ended_at", call.endedAt);
        log.addProperty("duration", call.startedAt > 0 && call.endedAt > 0 ? call.endedAt - call.startedAt : 0);
        log.addProperty("user_role", role);
        log.addProperty("ended_by", call.endedBy);
        JsonArray participants = new JsonArray();
        participants.add(dcUser(call.caller, Wire.ROLE_CALLER));
        participants.add(dcUser(call.callee, Wire.ROLE_CALLEE));
        log.add("participants", participants);
        log.addProperty("end_result", call.endResult);
        log.addProperty("is_video_call", call.video);
        log.add("custom_items", toJson(call.customItems));
        JsonObject connection = Wire.ROLE_CALLER.equals(role) ? call.callerConnection : call.calleeConnection;
        JsonElement relay = connection == null ? null : connection.get("relay_protocol");
        if (relay != null && relay.isJsonPrimitive()) {
            log.addProperty("call_relay", relay.getAsString());
        }
        return log;
    }

    private static final class Ctx {
        final User user;
        final String clientId;
        final String requestId;
        final String deliveryType;

        Ctx(User user, String clientId, String requestId, String deliveryType) {
            this.user = user;
            this.clientId = clientId == null ? "" : clientId;
            this.requestId = requestId;
            this.deliveryType = deliveryType;
        }
    }

    /** A message sent for a call: to one client, or to all clients of a user but one. */
    private static final class Signal {
        final String userId;
        final String toClient;
        final String exceptClient;
        final JsonObject envelope;

        Signal(String userId, String toClient, String exceptClient, JsonObject envelope) {
            this.userId = userId;
            this.toClient = toClient;
            this.exceptClient = exceptClient;
            this.envelope = envelope;
        }
    }

    static final class Call {
        final String id;
        final boolean video;
        final User caller;
        final User callee;
        final String callerClientId;
        String calleeClientId = "";
        final long createdAt;
        String state = DIALING;
        long startedAt;
        long endedAt;
        String endedBy = "";
        String endResult = Wire.RESULT_NONE;
        JsonObject callerConstraints;
        JsonObject calleeConstraints;
        JsonArray callerCapabilities = new JsonArray();
        JsonArray calleeCapabilities = new JsonArray();
        JsonObject sbChat;
        final Map<String, String> customItems = new LinkedHashMap<>();
        long customItemsAffectedAt;
        final Set<String> holdedBy = new LinkedHashSet<>();
        boolean callerAudio;
        boolean callerVideo;
        boolean calleeAudio = true;
        boolean calleeVideo;
        JsonObject callerRecording;
        JsonObject calleeRecording;
        JsonObject callerConnection;
        JsonObject calleeConnection;
        String shortLivedToken;
        final Set<String> dialReceivedBy = new LinkedHashSet<>();
        final Map<String, Integer> clientSeq = new HashMap<>();
        final Map<String, Integer> userSeq = new HashMap<>();
        final Map<String, String> clientUser = new LinkedHashMap<>();
        final List<Signal> signals = new ArrayList<>();

        Call(String id, boolean video, User caller, User callee, String callerClientId, long createdAt) {
            this.id = id;
            this.video = video;
            this.caller = caller;
            this.callee = callee;
            this.callerClientId = callerClientId == null ? "" : callerClientId;
            this.createdAt = createdAt;
        }

        boolean isCaller(User user) {
            return caller.id.equals(user.id);
        }

        boolean isCallee(User user) {
            return callee.id.equals(user.id);
        }
    }
}
