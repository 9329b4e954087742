// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value constraints; the stand-in reads "IceRestart" from createOffer's constraints. */
public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory;
  public final List<KeyValuePair> optional;

  public MediaConstraints() {
    mandatory = new ArrayList<>();
    optional = new ArrayList<>();
  }

  /** True when a mandatory or optional pair has this key and the value "true". */
  boolean isTrue(String key) {
    for (KeyValuePair pair : mandatory) {
      if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
    }
    for (KeyValuePair pair : optional) {
      if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
    }
    return false;
  }
}
