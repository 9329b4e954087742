package com.sendbird.calls.handler;

import com.sendbird.calls.DirectCall;
import com.sendbird.calls.SendBirdException;

/**
 * Callback for the dial methods; onResult reports the DirectCall and any SendBirdException.
 */
public interface DialHandler {
  /**
   * You can handle the results of the the start of dialing, and the success or failure of the
   * operation that calls the remote user: when a user has called the dial methods.
   *
   * @param call A {@link DirectCall}.
   * @param e A {@link SendBirdException}.
   */
  void onResult(DirectCall call, SendBirdException e);
}
