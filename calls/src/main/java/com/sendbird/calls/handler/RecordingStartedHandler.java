package com.sendbird.calls.handler;

import com.sendbird.calls.SendBirdException;

/**
 * A handler interface that returns the result of starting a recording.
 */
public interface RecordingStartedHandler {
  /**
   * Notifies that the recording has started or failed to start.
   *
   * @param recordingId The id of the started recording, or null on failure. Pass it to
   *                    DirectCall.stopRecording to stop the recording.
   * @param e A {@link SendBirdException}.
   */
  void onRecordingStarted(String recordingId, SendBirdException e);
}
