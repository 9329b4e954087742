// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.Map;

/** One stats object: its id, type, time and members (boxed values, typed as the engine types them). */
public class RTCStats {
  private final long timestampUs;
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs;
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public double getTimestampUs() {
    return timestampUs;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getMembers() {
    return members;
  }

  @Override
  public String toString() {
    return "{ timestampUs: " + timestampUs + ", type: " + type + ", id: " + id + ", " + members + " }";
  }
}
