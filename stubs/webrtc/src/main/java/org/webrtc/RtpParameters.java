// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Sending parameters of an RtpSender. */
public class RtpParameters {
  /** What to give up first when bandwidth or CPU is short. */
  public enum DegradationPreference {
    DISABLED,
    MAINTAIN_FRAMERATE,
    MAINTAIN_RESOLUTION,
    BALANCED;
  }

  public final String transactionId;
  public DegradationPreference degradationPreference;

  RtpParameters(String transactionId, DegradationPreference degradationPreference) {
    this.transactionId = transactionId;
    this.degradationPreference = degradationPreference;
  }
}
