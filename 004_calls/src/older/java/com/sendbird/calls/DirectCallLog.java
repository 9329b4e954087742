package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for logging information about the direct call.
 */
public class DirectCallLog implements Serializable {
    @SerializedName("call_id")
    private String mCallId;
    @SerializedName("started_at")
    private long mStartedAt = 0;
    @SerializedName("ended_at")
    private long mEndedAt = 0;
    @SerializedName("duration")
    private long mDuration = 0;
    @SerializedName("user_role")
    private DirectCallUserRole mMyRole;
    @SerializedName("ended_by")
    private String mEndedBy;
    @SerializedName("participants")
    private List<DirectCallUser> mUsers;
    @SerializedName("end_result")
    private DirectCallEndResult mEndResult;
    @SerializedName("is_video_call")
    private boolean mIsVideoCall;
    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;
    @SerializedName("call_relay")
    private String mRelayProtocol;

    /**
     * Set only by the constructors to record where the log came from.
     */
    private boolean mIsFromServer;

    /**
     * Gson uses this no-argument constructor when parsing, so logs built from JSON report
     * isFromServer as true.
     */
    DirectCallLog() {
        mIsFromServer = true;
    }

    /**
     * Builds a log locally. Participants are always exactly the caller followed by the callee. The
     * call ID and relay protocol are left null here.
     */
    DirectCallLog(long startedAt, long endedAt, long duration, DirectCallUserRole myRole, String endedByUserId, DirectCallUser caller, DirectCallUser callee, DirectCallEndResult endResult, boolean isVideoCall, Map<String, String> customItems) {
        mStartedAt = startedAt;
        mEndedAt = endedAt;
        mDuration = duration;
        mMyRole = myRole;
        mEndedBy = endedByUserId;
        mUsers = new ArrayList<>();
        mUsers.add(caller);
        mUsers.add(callee);
        mEndResult = endResult;
        mIsVideoCall = isVideoCall;
        mCustomItems = customItems;

        mIsFromServer = false;
    }

    /**
     * Returns the unique ID of the current call.
     *
     * @return The unique ID of the current call
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * Returns the timestamp recorded when the call was started.
     *
     * @return The timestamp recorded when the call was started
     */
    public long getStartedAt() {
        return mStartedAt;
    }

    /**
     * Returns the timestamp recorded when the call has ended.
     *
     * @return The timestamp recorded when the call has ended
     */
    public long getEndedAt() {
        return mEndedAt;
    }

    /**
     * Returns the call duration.
     *
     * @return The call duration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Returns the current user's role in the last call.
     *
     * @return The current user's role in the last call
     */
    public DirectCallUserRole getMyRole() {
        return mMyRole;
    }

    /**
     * Returns a object that has ended the call.
     *
     * @return A object that has ended the call
     */
    public DirectCallUser getEndedBy() {
        // Returns null when no ender ID was recorded or when no participant has that user ID.
        if (mEndedBy == null) {
            return null;
        }

        for (DirectCallUser user : mUsers) {
            if (user.getUserId().equals(mEndedBy)) {
                return user;
            }
        }

        return null;
    }

    /**
     * Returns the user who made the call.
     *
     * @return The user who made the call
     */
    public DirectCallUser getCaller() {
        // The first participant with the caller role is returned, or null if none has it.
        for (DirectCallUser user : mUsers) {
            if (user.getRole() == DirectCallUserRole.CALLER) {
                return user;
            }
        }

        return null;
    }

    /**
     * Returns the user who received the call.
     *
     * @return The user who received the call
     */
    public DirectCallUser getCallee() {
        // The first participant with the callee role is returned, or null if none has it.
        for (DirectCallUser user : mUsers) {
            if (user.getRole() == DirectCallUserRole.CALLEE) {
                return user;
            }
        }

        return null;
    }

    /**
     * Returns the result of the call.
     *
     * @return The result of the call
     */
    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }

    /**
     * Returns whether, at the time the call was started, the connected peers shared their video with each other.
     *
     * @return {@code true} if the connected peers shared their video with each other. Otherwise, {@code false}
     */
    public boolean isVideoCall() {
        return mIsVideoCall;
    }

    /**
     * Returns a dictionary of key-value pairs assigned to a {@link DirectCall} instance.
     *
     * @return A dictionary of key-value pairs assigned to a {@link DirectCall} instance
     */
    public Map<String, String> getCustomItems() {
        // Never returns null. A fresh copy is returned each time, so callers can change it without
        // touching this log.
        if (mCustomItems == null) {
            return new HashMap<>();
        }
        return new HashMap<>(mCustomItems);
    }

    /**
     * Returns whether the direct call information was received from the server.
     *
     * @return {@code true} if the direct call information was received from the server. Otherwise, {@code false}
     */
    public boolean isFromServer() { return mIsFromServer; }

    String getRelayProtocol() {
        return mRelayProtocol;
    }
}
