package com.sendbird.calls.handler;

import com.sendbird.calls.SendBirdException;

import java.util.List;
import java.util.Map;

/**
 * A handler interface that returns the result of updating, deleting or fetching custom items.
 */
public interface CustomItemsHandler {
  /**
   * Notifies the result of the operation.
   *
   * @param customItems The custom items after the operation, or null on failure.
   * @param affectedKeys The keys that were updated or deleted, or null on failure.
   * @param e A {@link SendBirdException}.
   */
  void onResult(Map<String, String> customItems, List<String> affectedKeys, SendBirdException e);
}
