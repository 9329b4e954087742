/*
 * Sends a local ICE candidate for a call as SGNL/candidate without acknowledgement, nesting
 * Candidate.toJson under the candidate key.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class CandidateRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "candidate";

    private String mCallId;
    private Candidate mCandidate;

    CandidateRequest(String callId, Candidate candidate) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mCandidate = candidate;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // The candidate must be non-null; otherwise getDataObject throws NullPointerException.
        dataObj.add("candidate", mCandidate.toJson());
        return dataObj;
    }
}
