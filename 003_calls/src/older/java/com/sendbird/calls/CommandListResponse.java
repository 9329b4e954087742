/*
 * Wraps the call_signal array of a missed-signal reply, one CommandList per entry, either left
 * unset or set from a given list.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;

class CommandListResponse implements ApiResponse {
    @SerializedName("call_signal")
    private List<CommandList> mCommandLists;

    CommandListResponse() {
    }

    CommandListResponse(List<CommandList> commandLists) {
        mCommandLists = commandLists;
    }

    public List<CommandList> getCommandLists() {
        return mCommandLists;
    }
}
