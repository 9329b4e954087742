/*
 * Builds the CALL/accept message for a call id with the chosen audio and video flags; CallRequest
 * wraps the object from getDataObject in its common envelope.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class AcceptRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "accept";

    private String mCallId;
    private boolean mAudioConstraints;
    private boolean mVideoConstraints;

    AcceptRequest(String callId, boolean audioConstraints, boolean videoConstraints) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mAudioConstraints = audioConstraints;
        mVideoConstraints = videoConstraints;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // The flags are nested as {"audio":..,"video":..} under constraints, the same keys that
        // Constraints reads back.
        JsonObject constraintsObj = new JsonObject();
        constraintsObj.addProperty("audio", mAudioConstraints);
        constraintsObj.addProperty("video", mVideoConstraints);
        dataObj.add("constraints", constraintsObj);
        return dataObj;
    }
}
