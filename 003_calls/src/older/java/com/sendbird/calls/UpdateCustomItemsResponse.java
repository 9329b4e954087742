/*
 * Gson-filled reply to a custom items update. It holds the item map, the list of keys that were
 * updated, and the affected_at long, which stays 0 when the JSON lacks it.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class UpdateCustomItemsResponse implements ApiResponse {
    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    @SerializedName("updated")
    private List<String> mUpdatedKeys;

    @SerializedName("affected_at")
    private long mAffectedAt;

    Map<String, String> getCustomItems () {
        return mCustomItems;
    }

    List<String> getUpdatedKeys() {
        return mUpdatedKeys;
    }

    long getAffectedAt() {
        return mAffectedAt;
    }
}
