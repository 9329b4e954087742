package com.sendbird.call.handler;

import com.sendbird.call.DirectCallLog;
import com.sendbird.call.SendBirdException;

import java.util.List;

/**
 * A handler interface that contains a method that fetches the result of the call data list by using
 * the `DirectCallLogListQuery` class.
 */
public interface DirectCallLogListQueryResultHandler {
  /**
   * A method that fetches the result of the call data list by using the `DirectCallLogListQuery`
   * class.
   *
   * @param directCallLogs The call data list that has been fetched.
   * @param e A {@link SendBirdException} object.
   */
  void onResult(List<DirectCallLog> directCallLogs, SendBirdException e);
}
