/*
 * Stand-in for the calls server: group calls ("rooms").
 *
 * Paths (after the "/v1/" segment):
 *   POST   rooms                                              create {type?}; reply {room}
 *   GET    rooms                                              list (limit, type, state, room_ids, created_at_start_date,
 *                                                             created_at_end_date, current_participant_range_gte/lte,
 *                                                             created_by_user_ids, next); reply {rooms, next}
 *   GET    rooms/{room_id}                                    {room}
 *   DELETE rooms/{room_id}                                    {room} (state deleted); participants get room_deleted
 *   POST   rooms/{room_id}/participants                       enter {is_audio_on, is_video_on, kick_siblings?}; {room, me}
 *   DELETE rooms/{room_id}/participants/{pid}                 exit
 *   POST   rooms/{room_id}/participants/{pid}/alive           keeps the participant; silence ends it (timeout)
 *   PUT    rooms/{room_id}/participants/{pid}/audio|video     {on}; reply {me}
 *   POST   rooms/{room_id}/participants/{pid}/endpoints       {sdp, audio_attr, video_attr}; {endpoint_id, sdp}
 *   PUT    rooms/{room_id}/participants/{pid}/endpoints/{eid} {sdp}; {endpoint_id, sdp}
 *   DELETE rooms/{room_id}/participants/{pid}/endpoints/{eid}
 *   POST   rooms/{room_id}/participants/{pid}/endpoints/{eid}/connected
 *   POST   rooms/{room_id}/participants/{pid}/endpoints/{eid}/attach   {attach_to}
 *   GET|PUT|DELETE rooms/{room_id}/custom_items
 *   POST|PUT|DELETE rooms/{room_id}/invitation                {invitee_id} / {action, inviter_id} / {invitee_id}
 * Events go to the other participants' sockets as {version, message_id, call_type:"room", type, payload{room_id,..}};
 * invitations also go into the push queues.
 */
package com.sendbird.calls.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sendbird.calls.stub.server.CallsServer.ApiError;
import com.sendbird.calls.stub.server.CallsServer.Req;
import com.sendbird.calls.stub.server.CallsServer.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static com.sendbird.calls.stub.server.CallsServer.bool;
import static com.sendbird.calls.stub.server.CallsServer.csv;
import static com.sendbird.calls.stub.server.CallsServer.newId;
import static com.sendbird.calls.stub.server.CallsServer.obj;
import static com.sendbird.calls.stub.server.CallsServer.parseLong;
import static com.sendbird.calls.stub.server.CallsServer.str;
import static com.sendbird.calls.stub.server.CallsServer.stringMap;
import static com.sendbird.calls.stub.server.CallsServer.toJson;
import static com.sendbird.calls.stub.server.CallsServer.toJsonArray;

/**
 * Keeps rooms in memory in creation order and serves the room paths by dispatching in handle on
 * the number of path segments and the HTTP method, so one shared map is the only state behind
 * every reply. A room's participants stay in its map after they leave, marked exited, and active()
 * filters them out for counts, listings and event fan-out. A participant starts as entered,
 * becomes connected once one of its sending endpoints reports connected, and must be active for
 * the alive, media and endpoint calls. Changes are wrapped by event() and pushed through the
 * server to the other active participants' clients, while invitations go to the invited or
 * inviting user. checkAlive, called with the current time from outside, disconnects any
 * participant whose last alive is more than 30 seconds old.
 */
final class Rooms {
    private static final int MAX_VIDEO_ROOM_PARTICIPANTS = 6;
    private static final int MAX_AUDIO_ROOM_PARTICIPANTS = 100;

    /** A participant whose last alive is older than this is disconnected with reason timeout (alive comes every 5 s). */
    private static final long ALIVE_TIMEOUT_MS = 30_000;

    private final CallsServer server;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    Rooms(CallsServer server) {
        this.server = server;
    }

    JsonElement handle(Req req, User user, String clientId, List<String> s) {
        int n = s.size();
        if (n == 1) {
            if (req.is("POST")) {
                return create(req, user);
            }
            if (req.is("GET")) {
                return list(req);
            }
        }
        if (n < 2) {
            throw unknown(req);
        }
        Room room = requireRoom(s.get(1));
        if (n == 2) {
            if (req.is("GET")) {
                return wrap("room", room.json());
            }
            if (req.is("DELETE")) {
                return delete(room, user, clientId);
            }
            throw unknown(req);
        }
        String what = s.get(2);
        if (n == 3 && what.equals("participants") && req.is("POST")) {
            return enter(req, room, user, clientId);
        }
        if (n == 3 && what.equals("custom_items")) {
            return customItems(req, room, clientId);
        }
        if (n == 3 && what.equals("invitation")) {
            return invitation(req, room, user);
        }
        if (n < 4 || !what.equals("participants")) {
            throw unknown(req);
        }
        Participant me = requireOwnParticipant(room, s.get(3), user);
        if (n == 4 && req.is("DELETE")) {
            exit(room, me);
            return new JsonObject();
        }
        requireActive(me);
        String action = s.get(4);
        if (n == 5 && action.equals("alive") && req.is("POST")) {
            me.aliveAt = server.now();
            return new JsonObject();
        }
        if (n == 5 && (action.equals("audio") || action.equals("video")) && req.is("PUT")) {
            return mediaChanged(req, room, me, action.equals("audio"));
        }
        if (n == 5 && action.equals("endpoints") && req.is("POST")) {
            return createEndpoint(req, me);
        }
        if (n >= 6 && action.equals("endpoints")) {
            Endpoint endpoint = me.endpoints.get(s.get(5));
            if (endpoint == null) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown endpoint " + s.get(5) + ".", 404);
            }
            if (n == 6 && req.is("PUT")) {
                String sdp = str(req.json(), "sdp");
                endpoint.answer = answerSdp(sdp == null ? "" : sdp);
                return endpointReply(endpoint);
            }
            if (n == 6 && req.is("DELETE")) {
                me.endpoints.remove(endpoint.id);
                return new JsonObject();
            }
            if (n == 7 && s.get(6).equals("connected") && req.is("POST")) {
                return endpointConnected(room, me, endpoint);
            }
            if (n == 7 && s.get(6).equals("attach") && req.is("POST")) {
                return attach(req, room, me, endpoint);
            }
        }
        throw unknown(req);
    }

    private static ApiError unknown(Req req) {
        return new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown path " + req.method + " " + req.path, 404);
    }

    // ------------------------------------------------------------------------------------------------------
    // rooms

    private JsonObject create(Req req, User user) {
        JsonObject body = req.json();
        String type = str(body, "type");
        if (type == null || type.isEmpty()) {
            type = Wire.ROOM_TYPE_VIDEO;
        }
        type = type.toLowerCase(Locale.ROOT);
        if (!type.equals(Wire.ROOM_TYPE_VIDEO) && !type.equals(Wire.ROOM_TYPE_AUDIO)) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown room type " + type + ".");
        }
        long now = server.now();
        Room room = new Room(newId(), type, user.id, now);
        room.customItems.putAll(stringMap(obj(body, "custom_items")));
        room.customItemsAffectedAt = now;
        rooms.put(room.id, room);
        return wrap("room", room.json());
    }

    private JsonObject list(Req req) {
        Map<String, String> q = req.params;
        String type = q.getOrDefault("type", "all").toLowerCase(Locale.ROOT);
        String state = q.get("state") == null ? null : q.get("state").toLowerCase(Locale.ROOT);
        List<String> ids = csv(q.get("room_ids"));
        List<String> creators = csv(q.get("created_by_user_ids"));
        long from = parseLong(q.get("created_at_start_date"), Long.MIN_VALUE);
        long to = parseLong(q.get("created_at_end_date"), Long.MAX_VALUE);
        long minCount = parseLong(q.get("current_participant_range_gte"), Long.MIN_VALUE);
        long maxCount = parseLong(q.get("current_participant_range_lte"), Long.MAX_VALUE);
        int limit = (int) Math.max(1, Math.min(100, parseLong(q.get("limit"), 10)));
        int offset = (int) Math.max(0, parseLong(q.get("next"), 0));

        List<Room> matching = new ArrayList<>();
        for (Room room : rooms.values()) {
            long count = room.active().size();
            if ((!type.equals("all") && !type.equals(room.type))
                    || (state != null && !state.equals(room.state))
                    || (!ids.isEmpty() && !ids.contains(room.id))
                    || (!creators.isEmpty() && !creators.contains(room.createdBy))
                    || room.createdAt < from || (to != Long.MAX_VALUE && room.createdAt >= to)
                    || count < minCount || count > maxCount) {
                continue;
            }
            matching.add(room);
        }
        matching.sort(Comparator.comparingLong((Room r) -> r.createdAt).reversed());
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
            out.add(matching.get(i).json());
        }
        JsonObject reply = new JsonObject();
        reply.add("rooms", out);
        if (offset + limit < matching.size()) {
            reply.addProperty("next", String.valueOf(offset + limit));
        }
        return reply;
    }

    private JsonObject delete(Room room, User user, String clientId) {
        if (Wire.ROOM_DELETED.equals(room.state)) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "The room is already deleted.");
        }
        long now = server.now();
        room.state = Wire.ROOM_DELETED;
        room.deletedBy = user.id;
        room.deletedAt = now;
        room.updatedAt = now;
        JsonObject payload = new JsonObject();
        payload.addProperty("deleted_at", now);
        payload.addProperty("deleted_by", user.id);
        for (Participant p : room.active()) {
            if (!p.clientId.equals(clientId)) {
                server.pushToClient(p.userId, p.clientId, event(room, Wire.TYPE_ROOM_DELETED, payload.deepCopy()), false);
            }
            p.exit(server.now());
        }
        return wrap("room", room.json());
    }

    private Room requireRoom(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "The room does not exist.", 404);
        }
        return room;
    }

    // ------------------------------------------------------------------------------------------------------
    // participants

    private JsonObject enter(Req req, Room room, User user, String clientId) {
        if (!Wire.ROOM_OPEN.equals(room.state)) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "The room is deleted.");
        }
        JsonObject body = req.json();
        for (Participant p : room.active()) {
            if (p.clientId.equals(clientId)) {
                throw new ApiError(Wire.ERR_CLIENT_ID_ALREADY_EXISTS, "This client is already in the room.");
            }
        }
        if (bool(body, "kick_siblings", false)) {
            for (Participant p : room.active()) {
                if (p.userId.equals(user.id)) {
                    disconnect(room, p, Wire.REASON_SIBLING_KICKED);
                }
            }
        }
        int max = Wire.ROOM_TYPE_AUDIO.equals(room.type) ? MAX_AUDIO_ROOM_PARTICIPANTS : MAX_VIDEO_ROOM_PARTICIPANTS;
        if (room.active().size() >= max) {
            throw new ApiError(Wire.ERR_PARTICIPANTS_LIMIT_EXCEEDED_IN_ROOM, "The room is full.");
        }
        long now = server.now();
        Participant me = new Participant(newId(), user, clientId, now);
        me.audioOn = bool(body, "is_audio_on", true);
        me.videoOn = bool(body, "is_video_on", false);
        me.aliveAt = now;
        room.participants.put(me.id, me);
        room.updatedAt = now;
        JsonObject payload = new JsonObject();
        payload.add("participant", me.json());
        toOthers(room, me, Wire.TYPE_PARTICIPANT_ENTERED, payload);
        JsonObject reply = new JsonObject();
        reply.add("room", room.json());
        reply.add("me", me.json());
        return reply;
    }

    private void exit(Room room, Participant me) {
        if (!me.isActive()) {
            return;
        }
        me.exit(server.now());
        room.updatedAt = me.updatedAt;
        JsonObject payload = new JsonObject();
        payload.add("participant", me.json());
        toOthers(room, me, Wire.TYPE_PARTICIPANT_EXITED, payload);
    }

    private void disconnect(Room room, Participant p, String reason) {
        p.exit(server.now());
        room.updatedAt = p.updatedAt;
        JsonObject payload = new JsonObject();
        payload.add("participant", p.json());
        payload.addProperty("reason", reason);
        toOthers(room, p, Wire.TYPE_PARTICIPANT_DISCONNECTED, payload);
        server.pushToClient(p.userId, p.clientId, event(room, Wire.TYPE_PARTICIPANT_DISCONNECTED, payload.deepCopy()), false);
    }

    /** Called every second by the server: participants silent for too long are disconnected. */
    void checkAlive(long now) {
        for (Room room : rooms.values()) {
            for (Participant p : room.active()) {
                if (now - p.aliveAt > ALIVE_TIMEOUT_MS) {
                    disconnect(room, p, Wire.REASON_TIMEOUT);
                }
            }
        }
    }

    private JsonObject mediaChanged(Req req, Room room, Participant me, boolean audio) {
        JsonObject body = req.json();
        if (!body.has("on")) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "on is required.");
        }
        boolean on = bool(body, "on", false);
        if (audio) {
            me.audioOn = on;
        } else {
            me.videoOn = on;
        }
        me.updatedAt = server.now();
        JsonObject payload = new JsonObject();
        payload.add("participant", me.json());
        payload.addProperty("on", on);
        toOthers(room, me, audio ? Wire.TYPE_PARTICIPANT_AUDIO_STATUS_CHANGED : Wire.TYPE_PARTICIPANT_VIDEO_STATUS_CHANGED, payload);
        return wrap("me", me.json());
    }

    private Participant requireOwnParticipant(Room room, String participantId, User user) {
        Participant p = room.participants.get(participantId);
        if (p == null) {
            throw new ApiError(Wire.ERR_INVALID_PARTICIPANT_ID, "Unknown participant " + participantId + ".");
        }
        if (!p.userId.equals(user.id)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "The participant belongs to another user.");
        }
        return p;
    }

    private static void requireActive(Participant p) {
        if (!p.isActive()) {
            throw new ApiError(Wire.ERR_INVALID_PARTICIPANT_ID, "The participant has exited.");
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // endpoints

    private JsonObject createEndpoint(Req req, Participant me) {
        JsonObject body = req.json();
        String sdp = str(body, "sdp");
        if (sdp == null || sdp.isEmpty()) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "sdp is required.");
        }
        String audioAttr = str(body, "audio_attr");
        String videoAttr = str(body, "video_attr");
        if (audioAttr == null && body.has("type")) {
            // the older form {sdp, type:"send"|"recv", audio_enabled, video_enabled}
            boolean send = "send".equals(str(body, "type"));
            audioAttr = bool(body, "audio_enabled", true) ? (send ? "sendonly" : "recvonly") : "none";
            videoAttr = bool(body, "video_enabled", true) ? (send ? "sendonly" : "recvonly") : "none";
        }
        Endpoint endpoint = new Endpoint(newId(), audioAttr == null ? "sendrecv" : audioAttr, videoAttr == null ? "sendrecv" : videoAttr);
        if (endpoint.sends()) {
            for (Endpoint other : me.endpoints.values()) {
                if (other.sends()) {
                    throw new ApiError(Wire.ERR_ENDPOINT_TO_SEND_STREAM_ALREADY_EXISTS, "An endpoint to send the stream already exists.");
                }
            }
        }
        endpoint.answer = answerSdp(sdp);
        me.endpoints.put(endpoint.id, endpoint);
        return endpointReply(endpoint);
    }

    private static JsonObject endpointReply(Endpoint endpoint) {
        JsonObject reply = new JsonObject();
        reply.addProperty("endpoint_id", endpoint.id);
        reply.addProperty("sdp", endpoint.answer);
        return reply;
    }

    private JsonObject endpointConnected(Room room, Participant me, Endpoint endpoint) {
        endpoint.connected = true;
        if (endpoint.sends() && Wire.PARTICIPANT_ENTERED.equals(me.state)) {
            me.state = Wire.PARTICIPANT_CONNECTED;
            me.updatedAt = server.now();
            JsonObject payload = new JsonObject();
            payload.add("participant", me.json());
            toOthers(room, me, Wire.TYPE_PARTICIPANT_CONNECTED, payload);
        }
        return new JsonObject();
    }

    private JsonObject attach(Req req, Room room, Participant me, Endpoint endpoint) {
        String target = str(req.json(), "attach_to");
        Participant other = target == null ? null : room.participants.get(target);
        if (other == null || other == me || !other.isActive()) {
            throw new ApiError(Wire.ERR_INVALID_PARTICIPANT_ID, "Cannot attach to " + target + ".");
        }
        if (!Wire.PARTICIPANT_CONNECTED.equals(other.state)) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "The participant " + target + " sends no stream yet.");
        }
        endpoint.attachedTo = other.id;
        JsonObject reply = new JsonObject();
        reply.addProperty("endpoint_id", endpoint.id);
        reply.addProperty("attach_to", other.id);
        return reply;
    }

    /**
     * The answer to an offer: the offer's media sections with each direction turned around, the DTLS role
     * fixed to active and a session id of the stand-in's own.
     */
    static String answerSdp(String offer) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("o=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length >= 6) {
                    parts[1] = String.valueOf(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
                    parts[2] = "2";
                    line = "o=" + String.join(" ", parts);
                }
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            } else if (line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            }
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }

    // ------------------------------------------------------------------------------------------------------
    // custom items

    private JsonObject customItems(Req req, Room room, String clientId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("room_id", room.id);
        if (req.is("GET")) {
            reply.add("custom_items", toJson(room.customItems));
            reply.addProperty("affected_at", room.customItemsAffectedAt);
            return reply;
        }
        JsonObject body = req.json();
        List<String> changed = new ArrayList<>();
        String listKey;
        String pushType;
        if (req.is("PUT")) {
            Map<String, String> items = stringMap(obj(body, "custom_items"));
            room.customItems.putAll(items);
            changed.addAll(items.keySet());
            listKey = "updated";
            pushType = Wire.TYPE_ROOM_CUSTOM_ITEMS_UPDATED;
        } else if (req.is("DELETE")) {
            List<String> keys = new ArrayList<>();
            if (body.has("keys") && body.get("keys").isJsonArray()) {
                body.getAsJsonArray("keys").forEach(k -> keys.add(k.getAsString()));
            } else {
                keys.addAll(room.customItems.keySet());
            }
            for (String key : keys) {
                if (room.customItems.remove(key) != null) {
                    changed.add(key);
                }
            }
            listKey = "deleted";
            pushType = Wire.TYPE_ROOM_CUSTOM_ITEMS_DELETED;
        } else {
            throw unknown(req);
        }
        room.customItemsAffectedAt = server.now();
        reply.add("custom_items", toJson(room.customItems));
        reply.add(listKey, toJsonArray(changed));
        reply.addProperty("affected_at", room.customItemsAffectedAt);
        if (!changed.isEmpty()) {
            for (Participant p : room.active()) {
                if (!p.clientId.equals(clientId)) {
                    server.pushToClient(p.userId, p.clientId, event(room, pushType, reply.deepCopy()), false);
                }
            }
        }
        return reply;
    }

    // ------------------------------------------------------------------------------------------------------
    // invitations

    private JsonObject invitation(Req req, Room room, User user) {
        JsonObject body = req.json();
        if (req.is("POST")) {
            if (!Wire.ROOM_OPEN.equals(room.state)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "The room is deleted.");
            }
            User invitee = server.users.get(String.valueOf(str(body, "invitee_id")));
            if (invitee == null) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "The invitee does not exist.");
            }
            if (invitee.id.equals(user.id)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Cannot invite yourself.");
            }
            room.invitations.put(invitee.id, new Invitation(user.id, "sent"));
            return notifyInvitation(room, user, invitee, Wire.TYPE_INVITATION_SENT, invitee.id);
        }
        if (req.is("PUT")) {
            String action = String.valueOf(str(body, "action"));
            Invitation invitation = room.invitations.get(user.id);
            User inviter = server.users.get(String.valueOf(str(body, "inviter_id")));
            if (invitation == null || inviter == null || !invitation.inviterId.equals(inviter.id)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "No such invitation.");
            }
            if ("canceled".equals(invitation.state) || "accepted".equals(invitation.state) || "declined".equals(invitation.state)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "The invitation is already " + invitation.state + ".");
            }
            switch (action) {
                case "receive":
                    invitation.state = "received";
                    JsonObject received = invitationJson(room, inviter, user);
                    for (CallsServer.Conn c : server.socketsOfUser(inviter.id)) {
                        c.send(event(room, Wire.TYPE_INVITATION_RECEIVED, received.deepCopy()));
                    }
                    return received;
                case "accept":
                    invitation.state = "accepted";
                    return notifyInvitation(room, inviter, user, Wire.TYPE_INVITATION_ACCEPTED, inviter.id);
                case "decline":
                    invitation.state = "declined";
                    return notifyInvitation(room, inviter, user, Wire.TYPE_INVITATION_DECLINED, inviter.id);
                default:
                    throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown action " + action + ".");
            }
        }
        if (req.is("DELETE")) {
            User invitee = server.users.get(String.valueOf(str(body, "invitee_id")));
            Invitation invitation = invitee == null ? null : room.invitations.get(invitee.id);
            if (invitation == null || !invitation.inviterId.equals(user.id)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "No such invitation.");
            }
            if ("accepted".equals(invitation.state) || "declined".equals(invitation.state) || "canceled".equals(invitation.state)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "The invitation is already " + invitation.state + ".");
            }
            invitation.state = "canceled";
            return notifyInvitation(room, user, invitee, Wire.TYPE_INVITATION_CANCELED, invitee.id);
        }
        throw unknown(req);
    }

    private JsonObject notifyInvitation(Room room, User inviter, User invitee, String type, String toUserId) {
        JsonObject body = invitationJson(room, inviter, invitee);
        server.pushToUser(toUserId, event(room, type, body.deepCopy()), null, true);
        return body;
    }

    private static JsonObject invitationJson(Room room, User inviter, User invitee) {
        JsonObject body = new JsonObject();
        body.add("room", room.json());
        body.add("inviter", inviter.json());
        body.add("invitee", invitee.json());
        return body;
    }

    // ------------------------------------------------------------------------------------------------------
    // events

    private JsonObject event(Room room, String type, JsonObject payload) {
        payload.addProperty("room_id", room.id);
        JsonObject env = new JsonObject();
        env.addProperty("version", 1);
        env.addProperty("message_id", newId());
        env.addProperty("call_type", Wire.CALL_TYPE_ROOM);
        env.addProperty("type", type);
        env.add("payload", payload);
        return env;
    }

    private void toOthers(Room room, Participant me, String type, JsonObject payload) {
        for (Participant p : room.active()) {
            if (p != me) {
                server.pushToClient(p.userId, p.clientId, event(room, type, payload.deepCopy()), false);
            }
        }
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ------------------------------------------------------------------------------------------------------
    // models

    private static final class Room {
        final String id;
        final String type;
        final String createdBy;
        final long createdAt;
        long updatedAt;
        String state = Wire.ROOM_OPEN;
        String deletedBy;
        long deletedAt;
        final Map<String, String> customItems = new LinkedHashMap<>();
        long customItemsAffectedAt;
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final Map<String, Invitation> invitations = new LinkedHashMap<>();

        Room(String id, String type, String createdBy, long createdAt) {
            this.id = id;
            this.type = type;
            this.createdBy = createdBy;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }

        List<Participant> active() {
            List<Participant> out = new ArrayList<>();
            for (Participant p : participants.values()) {
                if (p.isActive()) {
                    out.add(p);
                }
            }
            return out;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("room_id", id);
            o.addProperty("room_type", type);
            o.addProperty("created_at", createdAt);
            o.addProperty("updated_at", updatedAt);
            o.addProperty("created_by", createdBy);
            o.addProperty("state", state);
            if (deletedBy != null) {
                o.addProperty("deleted_by", deletedBy);
                o.addProperty("deleted_at", deletedAt);
            }
            JsonArray current = new JsonArray();
            active().forEach(p -> current.add(p.json()));
            o.add("current_participants", current);
            o.add("custom_items", toJson(customItems));
            return o;
        }
    }

    private static final class Participant {
        final String id;
        final User user;
        final String userId;
        final String clientId;
        final long enteredAt;
        long updatedAt;
        long exitedAt;
        String state = Wire.PARTICIPANT_ENTERED;
        boolean audioOn;
        boolean videoOn;
        long aliveAt;
        final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

        Participant(String id, User user, String clientId, long enteredAt) {
            this.id = id;
            this.user = user;
            this.userId = user.id;
            this.clientId = clientId == null ? "" : clientId;
            this.enteredAt = enteredAt;
            this.updatedAt = enteredAt;
        }

        boolean isActive() {
            return !Wire.PARTICIPANT_EXITED.equals(state);
        }

        void exit(long now) {
            state = Wire.PARTICIPANT_EXITED;
            exitedAt = now;
            updatedAt = now;
            endpoints.clear();
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("participant_id", id);
            o.addProperty("entered_at", enteredAt);
            o.addProperty("updated_at", updatedAt);
            if (exitedAt > 0) {
                o.addProperty("exit_at", exitedAt);
                o.addProperty("duration", exitedAt - enteredAt);
            }
            o.addProperty("client_id", clientId);
            o.addProperty("state", state);
            o.add("user", user.json());
            o.addProperty("is_audio_on", audioOn);
            o.addProperty("is_video_on", videoOn);
            return o;
        }
    }

    private static final class Endpoint {
        final String id;
        final String audioAttr;
        final String videoAttr;
        String answer;
        boolean connected;
        String attachedTo;

        Endpoint(String id, String audioAttr, String videoAttr) {
            this.id = id;
            this.audioAttr = audioAttr;
            this.videoAttr = videoAttr;
        }

        boolean sends() {
            return audioAttr.startsWith("send") || videoAttr.startsWith("send");
        }
    }

    private static final class Invitation {
        final String inviterId;
        String state;

        Invitation(String inviterId, String state) {
            this.inviterId = inviterId;
            this.state = state;
        }
    }
}
