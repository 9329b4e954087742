package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A class which represents the call log to save some meaningful data such as when a call starts and finishes, how long a call took, and who called and who answered the call.
 * <p/>
 */
public class DirectCallLog {

    /**
     * Populated only by Gson. Numeric fields stay 0 when the server omits them.
     */
    @SerializedName("call_id") private String mCallId;

    @SerializedName("started_at") private long mStartedAt = 0L;

    @SerializedName("ended_at") private long mEndedAt = 0L;

    @SerializedName("duration") private long mDuration = 0L;

    @SerializedName("user_role") private DirectCallUserRole mMyRole;

    @SerializedName("ended_by") private String mEndedBy;

    @SerializedName("participants") private List<DirectCallUser> mUsers;

    @SerializedName("end_result") private DirectCallEndResult mEndResult;

    @SerializedName("is_video_call") private boolean mIsVideoCall;

    /**
     * Returns the ID of DirectCallLog.
     * @return The ID of the call.
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * Returns the time when the call started.
     * @return The time when the call started.
     */
    public long getStartedAt() {
        return mStartedAt;
    }

    /**
     * Returns the time when the call finished.
     * @return The time when the call ended.
     */
    public long getEndedAt() {
        return mEndedAt;
    }

    /**
     * Returns the duration of the call.
     * @return The duration of the call.
     */
    public long getDuration() { return mDuration; }

    /**
     * Returns the role of current user in this call.
     * @return Returns DirectCallUserRole.CALLER or DirectCallUserRole.CALLEE
     */
    public DirectCallUserRole getMyRole() { return mMyRole; }

    /**
     * Returns the user who ended this call.
     * @return DirectCallUser who ended this call
     */
    public DirectCallUser getEndedBy() {
        // ended_by holds a user ID that is resolved against the participants. The result is null
        // when the field is absent or no participant matches.
        if (mEndedBy == null) {
            return null;
        }
        // Requires participants to have been present in the JSON.
        for (DirectCallUser user : mUsers) {
            if (user.getUserId().equals(mEndedBy)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns the user who made this call.
     * @return DirectCallUser who made this call
     */
    public DirectCallUser getCaller() {
        // Returns the first participant whose role is CALLER, or null if there is none.
        for (DirectCallUser user : mUsers) {
            if (user.getRole() == DirectCallUserRole.CALLER) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns the user who received this call.
     * @return DirectCallUser who received this call
     */
    public DirectCallUser getCallee() {
        // Returns the first participant whose role is CALLEE, or null if there is none.
        for (DirectCallUser user : mUsers) {
            if (user.getRole() == DirectCallUserRole.CALLEE) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns the result of this call.
     * @return DirectCallEndResult
     */
    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }

    /**
     * Returns true if this call is a video call.
     * @return true if this call is a video call, otherwise returns false.
     */
    public boolean isVideoCall() {
        return mIsVideoCall;
    }
}
