/*
 * Starts an outgoing call with a CALL/dial command that needs an acknowledgement.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class DialRequest extends CallRequest {
    private final static String COMMAND = "CALL";
    private final static String TYPE = "dial";

    private String mCalleeId;
    private boolean mIsVideoCall;
    private boolean mAudioConstraints;
    private boolean mVideoConstraints;

    /**
     * The video-call flag and the video constraint are separate inputs and are sent as given,
     * without being checked against each other.
     */
    DialRequest(String calleeId, boolean isVideoCall, boolean audioConstraints, boolean videoConstraints) {
        super(COMMAND, TYPE);
        mCalleeId = calleeId;
        mIsVideoCall = isVideoCall;
        mAudioConstraints = audioConstraints;
        mVideoConstraints = videoConstraints;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        // For callee "bob", a video call and both constraints true, the payload is
        // {"callee_id":"bob","is_video_call":true,"constraints":{"audio":true,"video":true}}, with
        // constraints nested.
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("callee_id", mCalleeId);
        dataObj.addProperty("is_video_call", mIsVideoCall);

        JsonObject constraintsObj = new JsonObject();
        constraintsObj.addProperty("audio", mAudioConstraints);
        constraintsObj.addProperty("video", mVideoConstraints);
        dataObj.add("constraints", constraintsObj);

        return dataObj;
    }
}
