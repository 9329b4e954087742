// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** A legacy stats report; the stand-in never produces one (getStats delivers RTCStatsReport). */
public class StatsReport {
  public final String id;
  public final String type;
  public final double timestamp;

  public StatsReport(String id, String type, double timestamp) {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
  }
}
