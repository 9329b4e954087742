package com.sendbird.calls.handler;

import com.sendbird.calls.Room;
import com.sendbird.calls.SendBirdException;

/**
 * A handler interface that returns a room that has been created or fetched.
 */
public interface RoomHandler {
  /**
   * Notifies the result of the operation.
   *
   * @param room The {@link Room}, or null on failure.
   * @param e A {@link SendBirdException}.
   */
  void onResult(Room room, SendBirdException e);
}
