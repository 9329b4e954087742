package com.sendbird.calls.handler;

import com.sendbird.calls.DirectCall;
import com.sendbird.calls.RecordingOptions;
import com.sendbird.calls.SendBirdException;

/**
 * A listener interface that is told when a recording of a direct call has been saved or has
 * failed.
 */
public interface RecordingListener {
  /**
   * Called when a recording has been saved.
   *
   * @param call The recorded {@link DirectCall}.
   * @param recordingId The id of the recording.
   * @param options The {@link RecordingOptions} the recording was started with.
   * @param outputFilePath The path of the saved file.
   */
  void onRecordingSucceeded(DirectCall call, String recordingId, RecordingOptions options, String outputFilePath);

  /**
   * Called when a recording has failed.
   *
   * @param call The recorded {@link DirectCall}.
   * @param recordingId The id of the recording.
   * @param e A {@link SendBirdException}.
   */
  void onRecordingFailed(DirectCall call, String recordingId, SendBirdException e);
}
