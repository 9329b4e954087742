// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc.audio;

import android.content.Context;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The audio device. The JVM has no microphone or speaker, so while running (from the first
 * connected peer connection of its factory until the factory is disposed) the stand-in produces,
 * every 10 ms, one buffer of 16-bit little-endian mono PCM at 48 kHz for recording (a quiet tone,
 * the "microphone") and one of the same shape for playout (a tone while a connected peer sends
 * audio, else silence), and hands them to the samples callbacks.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static final int SAMPLE_RATE = 48000;
  public static final int CHANNEL_COUNT = 1;
  /** android.media.AudioFormat.ENCODING_PCM_16BIT */
  public static final int AUDIO_FORMAT = 2;
  private static final int BUFFER_MS = 10;
  private static final int SAMPLES_PER_BUFFER = SAMPLE_RATE / 1000 * BUFFER_MS;

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  /** Builds the module; the stand-in keeps only the callbacks. */
  public static class Builder {
    private final Context context;
    private SamplesReadyCallback samplesReadyCallback;
    private SamplesReadyCallback remoteSamplesReadyCallback;
    private AudioRecordErrorCallback audioRecordErrorCallback;
    private AudioTrackErrorCallback audioTrackErrorCallback;
    private int audioSource;
    private boolean useHardwareAcousticEchoCanceler = true;
    private boolean useHardwareNoiseSuppressor = true;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
      this.audioRecordErrorCallback = audioRecordErrorCallback;
      return this;
    }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
      this.audioTrackErrorCallback = audioTrackErrorCallback;
      return this;
    }

    /** The android.media.MediaRecorder.AudioSource to record from. */
    public Builder setAudioSource(int audioSource) {
      this.audioSource = audioSource;
      return this;
    }

    /** Gets each recorded (local) buffer. */
    public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
      this.samplesReadyCallback = samplesReadyCallback;
      return this;
    }

    /** Gets each played-out (remote) buffer. */
    public Builder setRemoteSamplesReadyCallback(SamplesReadyCallback remoteSamplesReadyCallback) {
      this.remoteSamplesReadyCallback = remoteSamplesReadyCallback;
      return this;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(samplesReadyCallback, remoteSamplesReadyCallback);
    }
  }

  public enum AudioRecordStartErrorCode {
    AUDIO_RECORD_START_EXCEPTION,
    AUDIO_RECORD_START_STATE_MISMATCH,
  }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public enum AudioTrackStartErrorCode {
    AUDIO_TRACK_START_EXCEPTION,
    AUDIO_TRACK_START_STATE_MISMATCH,
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  /** One buffer of audio: format, channels, rate and bytes. */
  public static class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() {
      return audioFormat;
    }

    public int getChannelCount() {
      return channelCount;
    }

    public int getSampleRate() {
      return sampleRate;
    }

    public byte[] getData() {
      return data;
    }
  }

  /** Gets audio buffers as they are recorded or played out. */
  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  /** Stand-in plumbing: tells the module whether a connected peer sends audio to play out. */
  public interface PlayoutSource {
    boolean isPlayingOut();
  }

  private final SamplesReadyCallback samplesReadyCallback;
  private final SamplesReadyCallback remoteSamplesReadyCallback;
  private ScheduledExecutorService thread;
  private ScheduledFuture<?> running;
  private PlayoutSource playoutSource;
  private long sampleIndex;

  private JavaAudioDeviceModule(
      SamplesReadyCallback samplesReadyCallback, SamplesReadyCallback remoteSamplesReadyCallback) {
    this.samplesReadyCallback = samplesReadyCallback;
    this.remoteSamplesReadyCallback = remoteSamplesReadyCallback;
  }

  @Override
  public void release() {}

  /**
   * Starts recording and playout (once). Stand-in plumbing: called by the stand-in's
   * PeerConnectionFactory when one of its connections connects.
   */
  public synchronized void startIfNeeded(PlayoutSource playoutSource) {
    if (running != null) return;
    this.playoutSource = playoutSource;
    ThreadFactory threadFactory =
        runnable -> {
          Thread thread = new Thread(runnable, "AudioRecordJavaThread");
          thread.setDaemon(true);
          return thread;
        };
    thread = new ScheduledThreadPoolExecutor(1, threadFactory);
    running = thread.scheduleAtFixedRate(this::tick, BUFFER_MS, BUFFER_MS, TimeUnit.MILLISECONDS);
  }

  /** Stops recording and playout. Stand-in plumbing: called when the factory is disposed. */
  public synchronized void stop() {
    if (running == null) return;
    running.cancel(false);
    running = null;
    thread.shutdown();
  }

  private void tick() {
    long start = sampleIndex;
    sampleIndex += SAMPLES_PER_BUFFER;
    byte[] recorded = tone(start, 440.0, 0.1);
    PlayoutSource source = playoutSource;
    byte[] playedOut =
        source != null && source.isPlayingOut() ? tone(start, 660.0, 0.1) : new byte[recorded.length];
    if (samplesReadyCallback != null) {
      samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
          new AudioSamples(AUDIO_FORMAT, CHANNEL_COUNT, SAMPLE_RATE, recorded));
    }
    if (remoteSamplesReadyCallback != null) {
      remoteSamplesReadyCallback.onWebRtcAudioRecordSamplesReady(
          new AudioSamples(AUDIO_FORMAT, CHANNEL_COUNT, SAMPLE_RATE, playedOut));
    }
  }

  private static byte[] tone(long firstSample, double frequency, double amplitude) {
    ByteBuffer buffer = ByteBuffer.allocate(SAMPLES_PER_BUFFER * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < SAMPLES_PER_BUFFER; i++) {
      double t = (double) (firstSample + i) / SAMPLE_RATE;
      buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * t) * amplitude * Short.MAX_VALUE));
    }
    return buffer.array();
  }
}
