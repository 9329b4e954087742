package com.sendbird.calls.handler;

import com.sendbird.calls.DirectCall;
import com.sendbird.calls.RoomInvitation;

/**
 * Subclasses must implement onRinging to be told of incoming calls.
 */
public abstract class SendBirdCallListener {
  /**
   * Listens to the events that occur when another user initiates a call.
   *
   * @param directCall The incoming {@link DirectCall}.
   */
  abstract public void onRinging(DirectCall directCall);

  /**
   * Listens to the events that occur when another user invites this user to a room.
   *
   * @param invitation The received {@link RoomInvitation}.
   */
  public void onInvitationReceived(RoomInvitation invitation) {}
}
