// Stand-in for ReLinker (com.getkeepsafe.relinker), an Android library that loads native libraries;
// the stand-in media engine is plain Java and has no native library to load.
package com.getkeepsafe.relinker;

import android.content.Context;

/** Loads native libraries for the engine. */
public class ReLinker {
  private ReLinker() {}

  /**
   * Loads the named library. The stand-in engine needs none, so after the checks the engine's
   * loader would make nothing is loaded.
   */
  public static void loadLibrary(Context context, String library) {
    if (context == null) throw new IllegalArgumentException("Given context is null");
    if (library == null || library.isEmpty()) {
      throw new IllegalArgumentException("Given library is either null or empty");
    }
  }
}
