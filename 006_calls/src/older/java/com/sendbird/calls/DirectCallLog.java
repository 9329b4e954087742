/*
 * Holds the record of one direct call, filled either by Gson from server JSON or built locally
 * from known call data, and serializable as a whole. Participants are kept as one list, and the
 * caller, callee and ender are found by scanning that list by role or user ID. isFromServer tells
 * the two origins apart.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Has no serialized name and is set only by the constructors, so it records how the instance
     * was created.
     */
    private boolean mIsFromServer;

    /**
     * Gson uses this no-argument constructor when deserializing, which is why server-fetched logs
     * report isFromServer as true.
     */
    DirectCallLog() {
        mIsFromServer = true;
    }

    /**
     * The local constructor never sets a call ID, so getCallId returns null for logs built here.
     * The participant list is always exactly [caller, callee] in that order.
     */
    DirectCallLog(long startedAt,
                  long endedAt,
                  long duration,
                  final DirectCallUserRole myRole,
                  final String endedByUserId,
                  final DirectCallUser caller,
                  final DirectCallUser callee,
                  final DirectCallEndResult endResult,
                  final boolean isVideoCall,
                  final Map<String, String> customItems) {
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

    public String getCallId() {
        return mCallId;
    }

    public long getStartedAt() {
        return mStartedAt;
    }

    public long getEndedAt() {
        return mEndedAt;
    }

    public long getDuration() {
        return mDuration;
    }

    public DirectCallUserRole getMyRole() {
        return mMyRole;
    }

    /**
     * @return DirectCallUser if a user is found in users else null
     */
    public DirectCallUser getEndedBy() {
        // Returns null both when no ender is recorded and when the ender's ID matches neither
        // participant.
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
     * @return DirectCallUser if a user is found in users else null
     */
    public DirectCallUser getCaller() {
        // The first participant whose role is CALLER wins; roles come from each DirectCallUser,
        // not from list position.
        for (DirectCallUser user : mUsers) {
            if (user.getRole() == DirectCallUserRole.CALLER) {
                return user;
            }
        }
        return null;
    }

    /**
     * @return DirectCallUser if a user is found in users else null
     */
    public DirectCallUser getCallee() {
        for (DirectCallUser user : mUsers) {
            if (user.getRole() == DirectCallUserRole.CALLEE) {
                return user;
            }
        }
        return null;
    }

    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }

    public boolean isVideoCall() {
        return mIsVideoCall;
    }

    public Map<String, String> getCustomItems() {
        // Returns a fresh copy, so callers can modify it without changing the log, and an empty
        // map stands in for a missing one.
        if (mCustomItems == null) {
            return new HashMap<>();
        }

        return new HashMap<>(mCustomItems);
    }

    /**
     * @return true if the direct call log is fetched from a server else false
     */
    public boolean isFromServer() {
        return mIsFromServer;
    }
}
