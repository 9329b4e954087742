package com.sendbird.calls.handler;

import com.sendbird.calls.RoomInvitation;
import com.sendbird.calls.SendBirdException;

/**
 * A handler interface that returns the invitation that has been sent.
 */
public interface RoomInvitationHandler {
  /**
   * Notifies the result of sending an invitation.
   *
   * @param roomInvitation The sent {@link RoomInvitation}, or null on failure.
   * @param e A {@link SendBirdException}.
   */
  void onResult(RoomInvitation roomInvitation, SendBirdException e);
}
