/*
 * Server push of type custom_items_update on the COMM command, filled in by Gson. It carries the
 * custom item map, the list of keys the update touched, and an affected_at long. If affected_at is
 * absent from the JSON, the long stays 0.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class UpdateCustomItemsPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "custom_items_update";

    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    @SerializedName("updated")
    private List<String> mUpdatedKeys;

    @SerializedName("affected_at")
    private long mAffectedAt;

    UpdateCustomItemsPushCommand() {
        super(COMMAND, TYPE);
    }

    Map<String, String> getCustomItems() {
        return mCustomItems;
    }

    List<String> getUpdatedKeys() {
        return mUpdatedKeys;
    }

    long getAffectedAt() {
        return mAffectedAt;
    }
}
