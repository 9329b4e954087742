package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A class which represents the roles in a conversation.
 * <p/>
 * There are DirectCallUserRole.CALLER and DirectCallUserRole.CALLEE in DirectCallUserRole.
 * <p/>
 */
public enum DirectCallUserRole {
    /**
     * The JSON values carry a "dc_" prefix, while toString gives only "caller" or "callee".
     */
    @SerializedName("dc_caller") CALLER,
    @SerializedName("dc_callee") CALLEE;

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ROOT);
    }
}
