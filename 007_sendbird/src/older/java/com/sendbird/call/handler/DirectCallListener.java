package com.sendbird.call.handler;

import com.sendbird.call.DirectCall;

/**
 * An abstract class that contains listeners for events that occur during the process of a call
 * between users.
 */
public abstract class DirectCallListener {
  /**
   * Listens to events where your call is established with SendBirdCall: the callee has accepted the
   * call, both users succeeded in establishing a connection with SendBirdCall, and the media
   * servers for SendBirdCall have been prepared. Some final settings and preparations will be being
   * done to get ready for the call between the two users. When this event occurs, it's the right
   * time to make the call UI ready: shows the caller the call reception waiting UI, and shows the
   * callee the incoming UI corresponding to the `CallOption`.
   *
   * @param call The {@link DirectCall} that has been established.
   */
  public void onEstablished(DirectCall call) {
  }

  /**
   * Listens to events that occur immediately after both users are connected to each other through
   * SendBirdCall: the caller and the callee completed the final settings required for the call and
   * the two users are connected to each other. When the users are ready for a call, the call UI can
   * be displayed as it normally would: shows each user the active call UI corresponding to the
   * `CallOption`.
   *
   * @param call The {@link DirectCall} that has been connected.
   */
  abstract public void onConnected(DirectCall call);

  /**
   * Listens to events that occur immediately after the call has ended: one of the call participants
   * has stopped calling the other, or the connection between the SendBirdCall application and one
   * of the call participants was terminated. When this event occurs from either of the call
   * participants, the call UI should be closed. When this method is called, the call data can also
   * be received.
   *
   * @param call {@link DirectCall} object which has ended.
   */
  abstract public void onEnded(DirectCall call);

  /**
   * Listens to the events that occur when the state of the audio of the call participants has
   * changed. This is useful because users can see some visual effects for the muted states of other
   * participants and can receive notifications for their mute states.
   *
   * @param call The {@link DirectCall} whose remote audio settings have changed.
   */
  public void onRemoteAudioSettingsChanged(DirectCall call) {
  }
}
