package com.sendbird.calls.handler;

import com.sendbird.calls.Room;
import com.sendbird.calls.SendBirdException;

import java.util.List;

/**
 * A handler interface that returns the rooms fetched by a `RoomListQuery`.
 */
public interface RoomListQueryResultHandler {
  /**
   * Notifies the result of the query.
   *
   * @param rooms The fetched rooms.
   * @param e A {@link SendBirdException}.
   */
  void onResult(List<Room> rooms, SendBirdException e);
}
