// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.content.Context;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Makes peer connections, sources and tracks. Each factory has a signaling thread (all observer
 * callbacks of its connections) and a worker thread (remote media), and owns its audio device,
 * which runs from the first connected connection until the factory is disposed.
 */
public class PeerConnectionFactory {
  private static final String NATIVE_LIBRARY_NAME = "jingle_peerconnection_so";
  private static boolean libraryLoaded;
  private static String fieldTrials = "";

  /** Process-wide settings given to initialize. */
  public static class InitializationOptions {
    final NativeLibraryLoader nativeLibraryLoader;
    final String fieldTrials;
    final boolean enableInternalTracer;

    private InitializationOptions(
        NativeLibraryLoader nativeLibraryLoader, String fieldTrials, boolean enableInternalTracer) {
      this.nativeLibraryLoader = nativeLibraryLoader;
      this.fieldTrials = fieldTrials;
      this.enableInternalTracer = enableInternalTracer;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      /**
       * The default loader reports success without loading anything, unlike the engine's default
       * loader, which loads the library with System.loadLibrary.
       */
      private NativeLibraryLoader nativeLibraryLoader = name -> true;
      private String fieldTrials = "";
      private boolean enableInternalTracer;

      Builder(Context applicationContext) {}

      public Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
        this.nativeLibraryLoader = nativeLibraryLoader;
        return this;
      }

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        this.enableInternalTracer = enableInternalTracer;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(nativeLibraryLoader, fieldTrials, enableInternalTracer);
      }
    }
  }

  /** Factory options. */
  public static class Options {
    public Options() {}
  }

  /** Builds a factory. */
  public static class Builder {
    private AudioDeviceModule audioDeviceModule;

    private Builder() {}

    /**
     * The options are ignored here, as are the video encoder and decoder factories below; the
     * engine hands all of them to the native factory.
     */
    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!libraryLoaded) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      AudioDeviceModule adm = audioDeviceModule;
      if (adm == null) adm = JavaAudioDeviceModule.builder(null).createAudioDeviceModule();
      return new PeerConnectionFactory(adm);
    }
  }

  /**
   * Loads the engine once per process (through the loader, as the engine does) and takes the field
   * trials. Repeated calls only update the field trials.
   */
  public static synchronized void initialize(InitializationOptions options) {
    // enableInternalTracer is ignored here, whereas the engine starts its internal tracer on
    // initialize when the flag is set.
    if (!libraryLoaded) {
      if (!options.nativeLibraryLoader.load(NATIVE_LIBRARY_NAME)) {
        throw new UnsatisfiedLinkError("Failed to load native library: " + NATIVE_LIBRARY_NAME);
      }
      libraryLoaded = true;
    }
    fieldTrials = options.fieldTrials == null ? "" : options.fieldTrials;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The stand-in keeps no trace, so there is nothing to stop. */
  public static void stopInternalTracingCapture() {}

  public static void shutdownInternalTracer() {}

  final ScheduledExecutorService signalingThread = EngineThreads.newThread("signaling_thread");
  final ScheduledExecutorService workerThread = EngineThreads.newThread("worker_thread");
  private final AudioDeviceModule audioDeviceModule;
  private final Set<PeerConnection> peerConnections = ConcurrentHashMap.newKeySet();
  private volatile boolean disposed;

  private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    if (disposed || observer == null) return null;
    PeerConnection peerConnection = new PeerConnection(this, rtcConfig, observer);
    peerConnections.add(peerConnection);
    return peerConnection;
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource(isScreencast);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    if (source != null) {
      source.addTrack(track);
      track.setSource(source);
    }
    return track;
  }

  /**
   * The constraints are ignored here.
   */
  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  /**
   * The source is ignored, so the track is not tied to it; in the engine the audio track is built
   * on the source.
   */
  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public void dispose() {
    disposed = true;
    if (audioDeviceModule instanceof JavaAudioDeviceModule) {
      ((JavaAudioDeviceModule) audioDeviceModule).stop();
    }
    signalingThread.shutdown();
    workerThread.shutdown();
  }

  /** A connection of this factory connected: audio recording and playout start. */
  void onConnected() {
    if (disposed) return;
    if (audioDeviceModule instanceof JavaAudioDeviceModule) {
      ((JavaAudioDeviceModule) audioDeviceModule)
          .startIfNeeded(
              () -> {
                for (PeerConnection peerConnection : peerConnections) {
                  if (peerConnection.isPlayingOutAudio()) return true;
                }
                return false;
              });
    }
  }

  void onDisposed(PeerConnection peerConnection) {
    peerConnections.remove(peerConnection);
  }
}
