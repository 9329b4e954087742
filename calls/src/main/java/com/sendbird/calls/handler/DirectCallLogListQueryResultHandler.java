package com.sendbird.calls.handler;

import com.sendbird.calls.DirectCallLog;
import com.sendbird.calls.SendBirdException;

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
