package com.sendbird.calls.handler;

import com.sendbird.calls.SendBirdException;

/**
 * A base Handler to return a result without a value.
 */
public interface CompletionHandler {
  /**
   * Notifies the result of the operation.
   *
   * @param e {@link SendBirdException}.
   */
  void onResult(SendBirdException e);
}
