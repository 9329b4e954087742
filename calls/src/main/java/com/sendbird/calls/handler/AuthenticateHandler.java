package com.sendbird.calls.handler;

import com.sendbird.calls.SendBirdException;
import com.sendbird.calls.User;

/**
 * A handler interface that contains methods that are triggered when users are authenticated and
 * disconnected from SendBird Calls.
 */
public interface AuthenticateHandler {
  /**
   * You can handle the results of SendBirdCall authentication and disconnection: when users have
   * succeeded in authenticating the SendBirdCall application and SendBird Call has called the
   * disconnect method.
   *
   * @param user A {@link User}.
   * @param e A {@link SendBirdException}.
   */
  void onResult(User user, SendBirdException e);
}
