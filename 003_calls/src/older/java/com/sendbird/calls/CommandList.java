/*
 * Holds one call's missed signals: client ids, user role, snapshot and the raw signal_seq array.
 * getCommands parses that array into Command objects on its first call and caches them, and both
 * ack lookups scan the cached list.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonArray;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class CommandList {
    @SerializedName("call_id")
    private String mCallId;
    @SerializedName("caller_client_id")
    private String mCallerClientId;
    @SerializedName("callee_client_id")
    private String mCalleeClientId;
    @SerializedName("user_role")
    private DirectCallUserRole mUserRole;
    @SerializedName("signal_seq")
    private JsonArray mCommandsAsJson;
    @SerializedName("signal_snapshot")
    private DirectCallSnapshot mSnapshot;

    /**
     * Null until the first getCommands call, which fills it; after that it is returned as is.
     */
    private List<Command> mCommands;

    String getCallId() {
        return mCallId;
    }

    String getCallerClientId() {
        return mCallerClientId;
    }

    String getCalleeClientId() {
        return mCalleeClientId;
    }

    DirectCallUserRole getUserRole() {
        return mUserRole;
    }

    List<Command> getCommands() {
        if (mCommands != null) {
            return mCommands;
        }

        mCommands = new ArrayList<>();
        // A missing signal_seq gives an empty list, not null.
        if (mCommandsAsJson != null) {
            for (int i = 0; i < mCommandsAsJson.size(); i++) {
                // Gson's getAsJsonObject throws if an entry is not a JSON object.
                JsonObject json = mCommandsAsJson.get(i).getAsJsonObject();
                Command command = CommandFactory.parseCallCommand(json);
                // Entries the factory cannot parse come back null and are dropped, so the list can
                // be shorter than the array.
                if (command != null) {
                    mCommands.add(command);
                }
            }
        }

        return mCommands;
    }

    DirectCallSnapshot getSnapshot() {
        return mSnapshot;
    }

    AcceptResponse getAcceptAck() {
        // Returns the first AcceptResponse in signal order, or null if there is none.
        for (Command command : getCommands()) {
            if (command instanceof AcceptResponse) return (AcceptResponse) command;
        }
        return null;
    }

    DeclineResponse getDeclineAck() {
        for (Command command : getCommands()) {
            if (command instanceof DeclineResponse) return (DeclineResponse) command;
        }
        return null;
    }
}
