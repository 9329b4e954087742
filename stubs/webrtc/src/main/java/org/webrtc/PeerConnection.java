// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One peer connection. Offers and answers are SDP text written from its transceivers; setting a
 * description applies it at once and reports on the factory's signaling thread, in call order.
 * After a new local description the connection gathers one host candidate (an mDNS name). ICE
 * connects as soon as both descriptions of an exchange are set; no media crosses between
 * processes, so remote video is made up of plain frames and remote audio is a tone, delivered while
 * connected. Network loss can be simulated with setNetworkAvailable (ICE DISCONNECTED, then FAILED
 * after ICE_FAILED_TIMEOUT_MS; an ICE restart recovers from FAILED). The loss is seen in this
 * process only: the peer notices it by the ICE restart, whose new credentials it checks again.
 */
public class PeerConnection {
  public enum IceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
  }

  public enum IceConnectionState {
    NEW,
    CHECKING,
    CONNECTED,
    COMPLETED,
    FAILED,
    DISCONNECTED,
    CLOSED
  }

  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
  }

  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_LOCAL_PRANSWER,
    HAVE_REMOTE_OFFER,
    HAVE_REMOTE_PRANSWER,
    CLOSED
  }

  public enum TcpCandidatePolicy {
    ENABLED,
    DISABLED
  }

  public enum BundlePolicy {
    BALANCED,
    MAXBUNDLE,
    MAXCOMPAT
  }

  public enum RtcpMuxPolicy {
    NEGOTIATE,
    REQUIRE
  }

  public enum ContinualGatheringPolicy {
    GATHER_ONCE,
    GATHER_CONTINUALLY
  }

  public enum KeyType {
    RSA,
    ECDSA
  }

  public enum SdpSemantics {
    PLAN_B,
    UNIFIED_PLAN
  }

  public enum IceTransportsType {
    NONE,
    RELAY,
    NOHOST,
    ALL
  }

  /** Connection events, delivered on the signaling thread. */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

    default void onConnectionChange(PeerConnectionState newState) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** A STUN or TURN server. */
  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
          throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        }
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }

    @Override
    public String toString() {
      return urls + " [" + username + ":" + password + "]";
    }
  }

  /** Connection settings. */
  public static class RTCConfiguration {
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public KeyType keyType = KeyType.ECDSA;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  /** How long ICE stays DISCONNECTED without network before it turns FAILED. */
  public static final long ICE_FAILED_TIMEOUT_MS = 5000;
  private static final int REMOTE_VIDEO_WIDTH = 640;
  private static final int REMOTE_VIDEO_HEIGHT = 480;
  private static final int REMOTE_VIDEO_FPS = 24;
  private static final SecureRandom random = new SecureRandom();
  private static final Set<PeerConnection> open = ConcurrentHashMap.newKeySet();
  private static volatile boolean networkAvailable = true;

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private RTCConfiguration configuration;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private final long sessionId = random.nextLong() & Long.MAX_VALUE;
  private long sessionVersion = 1;
  private final String fingerprint = fingerprint();
  private String localUfrag;
  private String localPwd;
  private String remoteUfrag;
  /** Remote ufrag of the last completed exchange; a new one in an offer is an ICE restart. */
  private String negotiatedRemoteUfrag;
  /** Local and remote ufrag of the exchange ICE last connected or failed on. */
  private String connectedPair;
  private String failedPair;
  private final String candidateHost = UUID.randomUUID() + ".local";
  private final int candidatePort = 49152 + random.nextInt(16383);
  /**
   * Every gathered candidate and the local-candidate stats entry carry this one fixed priority.
   * The engine instead computes a priority for each candidate from its type and network.
   */
  private final long candidatePriority = 2122260223L;
  private ScheduledFuture<?> failTimer;
  private ScheduledFuture<?> remoteVideo;
  private long connectedSinceNs;
  private long connectedNs;
  private long lastStatsTimestampUs;
  private boolean disposed;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
    this.factory = factory;
    this.configuration = configuration;
    this.observer = observer;
    open.add(this);
  }

  /**
   * Stand-in control (not engine API): simulates losing (false) and regaining (true) the network
   * for every open connection in this process.
   */
  public static void setNetworkAvailable(boolean available) {
    networkAvailable = available;
    for (PeerConnection peerConnection : open) peerConnection.onNetworkChanged();
  }

  public synchronized boolean setConfiguration(RTCConfiguration config) {
    if (disposed) return false;
    // The new configuration is only stored, and nothing here reads its ICE servers or policies. So
    // no STUN or TURN server is ever contacted, whereas the engine applies new servers to later
    // gathering.
    configuration = config;
    return true;
  }

  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (disposed) return;
    boolean iceRestart = constraints != null && constraints.isTrue("IceRestart");
    String ufrag = localUfrag;
    String pwd = localPwd;
    if (ufrag == null || iceRestart) {
      ufrag = randomString(4);
      pwd = randomString(24);
    }
    List<Sdp.Section> sections = new ArrayList<>();
    for (RtpTransceiver transceiver : transceivers) {
      Sdp.Section section = section(transceiver, ufrag, pwd, "actpass");
      section.direction = transceiver.getDirection();
      section.codecs.putAll(Sdp.all(section.kind));
      sections.add(section);
    }
    SessionDescription offer =
        new SessionDescription(
            SessionDescription.Type.OFFER, Sdp.write(sessionId, sessionVersion++, fingerprint, sections));
    post(() -> sdpObserver.onCreateSuccess(offer));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (disposed) return;
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      String error = "CreateAnswer called when PeerConnection is in a wrong state.";
      post(() -> sdpObserver.onCreateFailure(error));
      return;
    }
    Sdp offer = Sdp.parse(remoteDescription.description);
    String ufrag = localUfrag;
    String pwd = localPwd;
    // The remote side restarted ICE (or this is the first answer): new credentials.
    if (ufrag == null || !java.util.Objects.equals(offer.ufrag(), negotiatedRemoteUfrag)) {
      ufrag = randomString(4);
      pwd = randomString(24);
    }
    List<Sdp.Section> sections = new ArrayList<>();
    for (Sdp.Section offered : offer.sections) {
      RtpTransceiver transceiver = transceiver(offered.mid);
      Sdp.Section section = section(transceiver, ufrag, pwd, "active");
      RtpTransceiver.RtpTransceiverDirection local = transceiver.getDirection();
      section.direction =
          RtpTransceiver.RtpTransceiverDirection.of(
              local.sends() && offered.direction.receives(), local.receives() && offered.direction.sends());
      section.codecs.putAll(Sdp.supported(section.kind, offered.codecs));
      sections.add(section);
    }
    SessionDescription answer =
        new SessionDescription(
            SessionDescription.Type.ANSWER, Sdp.write(sessionId, sessionVersion++, fingerprint, sections));
    post(() -> sdpObserver.onCreateSuccess(answer));
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (disposed) return;
    boolean isOffer = sdp.type == SessionDescription.Type.OFFER;
    if (isOffer
        ? signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER
        : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      failSet(sdpObserver, "local", sdp);
      return;
    }
    Sdp parsed = Sdp.parse(sdp.description);
    String ufrag = parsed.ufrag() == null ? "" : parsed.ufrag();
    boolean gather = !ufrag.equals(localUfrag);
    localUfrag = ufrag;
    localPwd = parsed.sections.isEmpty() ? localPwd : parsed.sections.get(0).pwd;
    localDescription = sdp;
    setSignalingState(isOffer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
    if (!isOffer) negotiated(parsed, false);
    post(sdpObserver::onSetSuccess);
    if (gather && !parsed.sections.isEmpty()) {
      Sdp.Section first = parsed.sections.get(0);
      // Only this one host candidate is gathered, always with m-line index 0 and the first
      // section's mid. The engine gathers candidates per network interface, plus server-reflexive
      // and relay ones when servers are configured.
      IceCandidate candidate =
          new IceCandidate(
              first.mid,
              0,
              "candidate:" + Math.abs(candidateHost.hashCode())
                  + " 1 udp " + candidatePriority + " " + candidateHost + " " + candidatePort
                  + " typ host generation 0 ufrag " + ufrag + " network-id 1");
      post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
      post(() -> observer.onIceCandidate(candidate));
      post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }
    updateIce();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (disposed) return;
    boolean isOffer = sdp.type == SessionDescription.Type.OFFER;
    if (isOffer
        ? signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER
        : signalingState != SignalingState.HAVE_LOCAL_OFFER) {
      failSet(sdpObserver, "remote", sdp);
      return;
    }
    Sdp parsed = Sdp.parse(sdp.description);
    if (isOffer) {
      // Sections with no transceiver of their own get a receiving one, as the engine does.
      for (Sdp.Section section : parsed.sections) {
        if (transceiver(section.mid) != null) continue;
        RtpTransceiver transceiver =
            new RtpTransceiver(
                section.mediaType(),
                section.mid,
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        transceivers.add(transceiver);
        if (section.direction.sends()) {
          MediaStream[] streams = {new MediaStream(section.streamId == null ? "-" : section.streamId)};
          post(() -> observer.onTrack(transceiver));
          post(() -> observer.onAddTrack(transceiver.getReceiver(), streams));
        }
      }
    }
    // A description without ICE credentials (e.g. from a media server) still lets ICE connect.
    remoteUfrag = parsed.ufrag() == null ? "" : parsed.ufrag();
    remoteDescription = sdp;
    if (!isOffer) remoteCandidates.clear();
    setSignalingState(isOffer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
    if (!isOffer) negotiated(parsed, true);
    post(sdpObserver::onSetSuccess);
    updateIce();
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** Adds a remote candidate; fails (false) before a remote description is set. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (disposed || remoteDescription == null || candidate == null) return false;
    // Remote candidates are kept only so that removeIceCandidates has something to remove, and
    // connecting never depends on them. The engine runs connectivity checks against the candidates
    // it receives.
    remoteCandidates.add(candidate);
    return true;
  }

  public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
    if (disposed) return false;
    for (IceCandidate candidate : candidates) {
      remoteCandidates.removeIf(known -> known.sdp.equals(candidate.sdp));
    }
    return true;
  }

  public synchronized RtpTransceiver addTransceiver(
      MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    if (disposed) throw new IllegalStateException("PeerConnection has been disposed.");
    if (init == null) init = new RtpTransceiver.RtpTransceiverInit();
    // The mid is fixed at creation as the transceiver's position in the list, so getMid is set
    // before any negotiation. In the engine, a newly added transceiver's mid stays null until
    // negotiation assigns one.
    RtpTransceiver transceiver = new RtpTransceiver(mediaType, Integer.toString(transceivers.size()), init);
    transceivers.add(transceiver);
    return transceiver;
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    if (callback == null) return;
    post(() -> callback.onStatsDelivered(statsReport()));
  }

  public synchronized PeerConnectionState connectionState() {
    return connectionState;
  }

  /** Closes the connection; nothing is reported afterwards. */
  public void dispose() {
    synchronized (this) {
      if (disposed) return;
      disposed = true;
      cancelFailTimer();
      stopRemoteVideo();
      signalingState = SignalingState.CLOSED;
      iceConnectionState = IceConnectionState.CLOSED;
      connectionState = PeerConnectionState.CLOSED;
      for (RtpTransceiver transceiver : transceivers) transceiver.setCurrentDirection(null);
    }
    open.remove(this);
    factory.onDisposed(this);
  }

  /** True while connected and receiving audio the remote side sends. */
  synchronized boolean isPlayingOutAudio() {
    if (iceConnectionState != IceConnectionState.CONNECTED) return false;
    for (RtpTransceiver transceiver : transceivers) {
      RtpTransceiver.RtpTransceiverDirection current = transceiver.getCurrentDirection();
      if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
          && current != null && current.receives() && transceiver.getReceiver().track().enabled()) {
        return true;
      }
    }
    return false;
  }

  private Sdp.Section section(RtpTransceiver transceiver, String ufrag, String pwd, String setup) {
    Sdp.Section section = new Sdp.Section();
    section.kind = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
    section.mid = transceiver.getMid();
    section.ufrag = ufrag;
    section.pwd = pwd;
    section.setup = setup;
    MediaStreamTrack track = transceiver.getSender().track();
    List<String> streams = transceiver.getSender().getStreams();
    section.trackId = track == null ? null : track.id();
    section.streamId = streams.isEmpty() ? "-" : streams.get(0);
    section.ssrc = (transceiver.getSender().id().hashCode() & 0x7fffffffL) + 1;
    return section;
  }

  private RtpTransceiver transceiver(String mid) {
    for (RtpTransceiver transceiver : transceivers) {
      if (mid.equals(transceiver.getMid())) return transceiver;
    }
    return null;
  }

  /** Both descriptions of an exchange are set: each transceiver takes its negotiated direction. */
  private void negotiated(Sdp answer, boolean isOfferer) {
    negotiatedRemoteUfrag = remoteUfrag;
    for (Sdp.Section answered : answer.sections) {
      RtpTransceiver transceiver = transceiver(answered.mid);
      if (transceiver == null) continue;
      RtpTransceiver.RtpTransceiverDirection direction = answered.direction;
      // The answer is written from the answerer's side; the offerer sees it reversed.
      transceiver.setCurrentDirection(
          isOfferer ? RtpTransceiver.RtpTransceiverDirection.of(direction.receives(), direction.sends()) : direction);
    }
  }

  private void failSet(SdpObserver sdpObserver, String side, SessionDescription sdp) {
    String error =
        "Failed to set " + side + " " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
            + signalingState;
    post(() -> sdpObserver.onSetFailure(error));
  }

  private void setSignalingState(SignalingState state) {
    if (signalingState == state) return;
    signalingState = state;
    post(() -> observer.onSignalingChange(state));
  }

  /** Connects ICE once both descriptions of an exchange are set and the network is there. */
  private void updateIce() {
    if (disposed || localUfrag == null || remoteUfrag == null || signalingState != SignalingState.STABLE) return;
    String pair = localUfrag + "/" + remoteUfrag;
    switch (iceConnectionState) {
      case CONNECTED:
        if (pair.equals(connectedPair)) return;
        break; // An ICE restart: the new credentials are checked again.
      case FAILED:
        if (pair.equals(failedPair)) return; // Only an ICE restart leaves FAILED.
        break;
      case DISCONNECTED:
        if (pair.equals(connectedPair)) return; // Waits for the network to come back.
        break;
      default:
        break;
    }
    // CHECKING and then CONNECTED are posted in one call, with no connectivity check or wait
    // between them. In the engine, CONNECTED follows only a successful check on a candidate pair.
    setIceState(IceConnectionState.CHECKING);
    if (networkAvailable) {
      connectedPair = pair;
      setIceState(IceConnectionState.CONNECTED);
    } else {
      startFailTimer();
    }
  }

  private synchronized void onNetworkChanged() {
    if (disposed) return;
    if (!networkAvailable) {
      if (iceConnectionState == IceConnectionState.CONNECTED) {
        setIceState(IceConnectionState.DISCONNECTED);
        startFailTimer();
      }
    } else {
      cancelFailTimer();
      if (iceConnectionState == IceConnectionState.DISCONNECTED) {
        setIceState(IceConnectionState.CONNECTED);
      } else if (iceConnectionState == IceConnectionState.CHECKING) {
        updateIceAfterChecking();
      }
    }
  }

  private void updateIceAfterChecking() {
    if (localUfrag == null || remoteUfrag == null) return;
    connectedPair = localUfrag + "/" + remoteUfrag;
    setIceState(IceConnectionState.CONNECTED);
  }

  private void startFailTimer() {
    cancelFailTimer();
    try {
      failTimer =
          factory.workerThread.schedule(
              () -> {
                synchronized (PeerConnection.this) {
                  if (disposed || networkAvailable) return;
                  if (iceConnectionState == IceConnectionState.DISCONNECTED
                      || iceConnectionState == IceConnectionState.CHECKING) {
                    failedPair = localUfrag + "/" + remoteUfrag;
                    setIceState(IceConnectionState.FAILED);
                  }
                }
              },
              ICE_FAILED_TIMEOUT_MS,
              TimeUnit.MILLISECONDS);
    } catch (java.util.concurrent.RejectedExecutionException ignored) {
      // The factory is disposed.
    }
  }

  private void cancelFailTimer() {
    if (failTimer != null) failTimer.cancel(false);
    failTimer = null;
  }

  private void setIceState(IceConnectionState state) {
    if (iceConnectionState == state) return;
    IceConnectionState previous = iceConnectionState;
    iceConnectionState = state;
    if (previous == IceConnectionState.CONNECTED) {
      connectedNs += System.nanoTime() - connectedSinceNs;
      stopRemoteVideo();
    }
    if (state == IceConnectionState.CONNECTED) {
      connectedSinceNs = System.nanoTime();
      factory.onConnected();
      startRemoteVideo();
    }
    post(() -> observer.onIceConnectionChange(state));
    PeerConnectionState connection;
    switch (state) {
      case CHECKING:
        connection = PeerConnectionState.CONNECTING;
        break;
      case CONNECTED:
        connection = PeerConnectionState.CONNECTED;
        break;
      case DISCONNECTED:
        connection = PeerConnectionState.DISCONNECTED;
        break;
      case FAILED:
        connection = PeerConnectionState.FAILED;
        break;
      default:
        return;
    }
    if (connection != connectionState) {
      connectionState = connection;
      post(() -> observer.onConnectionChange(connection));
    }
  }

  /** While connected, the remote side's video (if it sends any) arrives as plain frames. */
  private void startRemoteVideo() {
    VideoTrack track = null;
    for (RtpTransceiver transceiver : transceivers) {
      RtpTransceiver.RtpTransceiverDirection current = transceiver.getCurrentDirection();
      if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
          && current != null && current.receives()) {
        track = (VideoTrack) transceiver.getReceiver().track();
      }
    }
    if (track == null) return;
    VideoTrack remoteTrack = track;
    long[] frameNumber = {0};
    try {
      remoteVideo =
          factory.workerThread.scheduleAtFixedRate(
              () -> {
                VideoFrame frame =
                    VideoFrame.plain(
                        REMOTE_VIDEO_WIDTH, REMOTE_VIDEO_HEIGHT, (int) (frameNumber[0]++ % 220) + 16, System.nanoTime());
                remoteTrack.deliver(frame);
                frame.release();
              },
              0,
              1_000_000L / REMOTE_VIDEO_FPS,
              TimeUnit.MICROSECONDS);
    } catch (java.util.concurrent.RejectedExecutionException ignored) {
      // The factory is disposed.
    }
  }

  private void stopRemoteVideo() {
    if (remoteVideo != null) remoteVideo.cancel(false);
    remoteVideo = null;
  }

  /** Posts a callback to the signaling thread; it is dropped if the connection is gone by then. */
  private void post(Runnable callback) {
    EngineThreads.post(
        factory.signalingThread,
        () -> {
          synchronized (PeerConnection.this) {
            if (disposed) return;
          }
          callback.run();
        });
  }

  /**
   * The report the stats code reads: transport and selected candidates once connected, and per
   * negotiated transceiver its inbound, outbound and remote-inbound RTP stats, codec, tracks and
   * video source. Counts follow the time connected and the frames actually delivered; there is no
   * network, so loss, jitter and round-trip time are zero.
   */
  private synchronized RTCStatsReport statsReport() {
    long nowUs = Math.max(lastStatsTimestampUs, System.currentTimeMillis() * 1000);
    lastStatsTimestampUs = nowUs;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    long connectedMs =
        (connectedNs + (iceConnectionState == IceConnectionState.CONNECTED ? System.nanoTime() - connectedSinceNs : 0))
            / 1_000_000L;
    String transportId = "RTCTransport_0_1";
    Map<String, Object> transport = new HashMap<>();
    transport.put("dtlsState", iceConnectionState == IceConnectionState.CONNECTED ? "connected" : "new");
    if (connectedPair != null) {
      String localId = "RTCIceCandidate_" + Integer.toHexString(candidateHost.hashCode());
      String remoteId = "RTCIceCandidate_remote";
      String pairId = "RTCIceCandidatePair_" + localId.substring("RTCIceCandidate_".length()) + "_remote";
      transport.put("selectedCandidatePairId", pairId);
      Map<String, Object> pair = new HashMap<>();
      pair.put("transportId", transportId);
      pair.put("localCandidateId", localId);
      pair.put("remoteCandidateId", remoteId);
      pair.put("state", "succeeded");
      pair.put("nominated", Boolean.TRUE);
      pair.put("currentRoundTripTime", 0.0);
      stats.put(pairId, new RTCStats(nowUs, "candidate-pair", pairId, pair));
      Map<String, Object> local = new HashMap<>();
      local.put("transportId", transportId);
      local.put("isRemote", Boolean.FALSE);
      local.put("networkType", "unknown");
      // The local candidate's IP is the loopback address because no socket is bound. The engine
      // reports the interface address the candidate was gathered on.
      local.put("ip", InetAddress.getLoopbackAddress().getHostAddress());
      local.put("address", candidateHost);
      local.put("port", candidatePort);
      local.put("protocol", "udp");
      local.put("candidateType", "host");
      local.put("priority", candidatePriority);
      stats.put(localId, new RTCStats(nowUs, "local-candidate", localId, local));
      Map<String, Object> remote = new HashMap<>();
      remote.put("transportId", transportId);
      remote.put("isRemote", Boolean.TRUE);
      remote.put("protocol", "udp");
      remote.put("candidateType", "host");
      stats.put(remoteId, new RTCStats(nowUs, "remote-candidate", remoteId, remote));
    }
    stats.put(transportId, new RTCStats(nowUs, "transport", transportId, transport));
    int trackIndex = 0;
    for (RtpTransceiver transceiver : transceivers) {
      RtpTransceiver.RtpTransceiverDirection current = transceiver.getCurrentDirection();
      if (current == null) continue;
      boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      String kind = video ? "video" : "audio";
      String Kind = video ? "Video" : "Audio";
      String negotiated = localDescription.type == SessionDescription.Type.ANSWER
          ? localDescription.description : remoteDescription.description;
      Sdp.Section section = null;
      for (Sdp.Section candidate : Sdp.parse(negotiated).sections) {
        if (candidate.mid.equals(transceiver.getMid())) section = candidate;
      }
      long ssrc = (transceiver.getSender().id().hashCode() & 0x7fffffffL) + 1;
      long remoteSsrc = (transceiver.getReceiver().id().hashCode() & 0x7fffffffL) + 1;
      // Audio goes in 20 ms packets; video in one packet per frame.
      if (current.receives()) {
        String codecId = null;
        if (section != null && section.preferredPayloadType() != null) {
          codecId = "RTCCodec_" + transceiver.getMid() + "_Inbound_" + section.preferredPayloadType();
          Map<String, Object> codec = new HashMap<>();
          codec.put("payloadType", Long.parseLong(section.preferredPayloadType()));
          codec.put("mimeType", section.preferredMimeType());
          codec.put("clockRate", Long.parseLong(section.codecs.get(section.preferredPayloadType()).split("/")[1]));
          stats.put(codecId, new RTCStats(nowUs, "codec", codecId, codec));
        }
        VideoTrack remoteTrack = video ? (VideoTrack) transceiver.getReceiver().track() : null;
        long packets = video ? remoteTrack.framesDelivered() : connectedMs / 20;
        Map<String, Object> inbound = new HashMap<>();
        inbound.put("ssrc", remoteSsrc);
        inbound.put("kind", kind);
        if (codecId != null) inbound.put("codecId", codecId);
        inbound.put("packetsReceived", packets);
        inbound.put("packetsLost", 0);
        // Byte counts use a fixed size per packet (1100 for a video frame, 80 for a 20 ms audio
        // packet) plus 12 header bytes. The engine counts the bytes of the RTP it actually sends
        // and receives.
        inbound.put("bytesReceived", BigInteger.valueOf(packets * (video ? 1100 : 80)));
        inbound.put("headerBytesReceived", BigInteger.valueOf(packets * 12));
        inbound.put("jitter", 0.0);
        if (video) {
          inbound.put("firCount", 0L);
          inbound.put("pliCount", 0L);
          inbound.put("nackCount", 0L);
          // The QP sum assumes a QP of 30 for every frame, and at most one key frame is ever
          // counted. These values are made up here, where the engine takes them from its decoder.
          inbound.put("qpSum", BigInteger.valueOf(packets * 30));
          inbound.put("framesDecoded", packets);
          inbound.put("keyFramesDecoded", packets == 0 ? 0L : 1L);
          double frameSeconds = 1.0 / REMOTE_VIDEO_FPS;
          long intervals = Math.max(0, packets - 1);
          inbound.put("totalInterFrameDelay", intervals * frameSeconds);
          inbound.put("totalSquaredInterFrameDelay", intervals * frameSeconds * frameSeconds);
          inbound.put("totalDecodeTime", 0.0);
        }
        String inboundId = "RTCInboundRTP" + Kind + "Stream_" + remoteSsrc;
        stats.put(inboundId, new RTCStats(nowUs, "inbound-rtp", inboundId, inbound));
        String receiverId = "RTCMediaStreamTrack_receiver_" + (++trackIndex);
        Map<String, Object> receiver = new HashMap<>();
        receiver.put("kind", kind);
        receiver.put("trackIdentifier", transceiver.getReceiver().track().id());
        if (video) {
          receiver.put("frameWidth", (long) remoteTrack.lastWidth());
          receiver.put("frameHeight", (long) remoteTrack.lastHeight());
          receiver.put("framesReceived", packets);
          receiver.put("framesDropped", 0L);
          receiver.put("freezeCount", 0L);
          receiver.put("pauseCount", 0L);
          receiver.put("jitterBufferDelay", 0.0);
          receiver.put("jitterBufferEmittedCount", BigInteger.valueOf(packets));
          receiver.put("totalFreezesDuration", 0.0);
          receiver.put("totalPausesDuration", 0.0);
          // Frame durations assume a steady REMOTE_VIDEO_FPS. For example, 48 frames give a 2.0 s
          // total and a squared sum of 48/576 ≈ 0.083 s². The engine measures each rendered
          // frame's real duration instead.
          receiver.put("totalFramesDuration", packets / (double) REMOTE_VIDEO_FPS);
          receiver.put("sumOfSquaredFramesDuration", packets / (double) (REMOTE_VIDEO_FPS * REMOTE_VIDEO_FPS));
        }
        stats.put(receiverId, new RTCStats(nowUs, "track", receiverId, receiver));
      }
      MediaStreamTrack sent = transceiver.getSender().track();
      if (current.sends() && sent != null) {
        long packets = video ? ((VideoTrack) sent).framesDelivered() : connectedMs / 20;
        Map<String, Object> outbound = new HashMap<>();
        outbound.put("ssrc", ssrc);
        outbound.put("kind", kind);
        outbound.put("packetsSent", packets);
        outbound.put("retransmittedPacketsSent", BigInteger.ZERO);
        outbound.put("bytesSent", BigInteger.valueOf(packets * (video ? 1100 : 80)));
        if (video) {
          outbound.put("qualityLimitationReason", "none");
          outbound.put("qualityLimitationResolutionChanges", 0L);
        }
        String outboundId = "RTCOutboundRTP" + Kind + "Stream_" + ssrc;
        stats.put(outboundId, new RTCStats(nowUs, "outbound-rtp", outboundId, outbound));
        // What the remote side reports back about this stream.
        String remoteInboundId = "RTCRemoteInboundRtp" + Kind + "Stream_" + ssrc;
        Map<String, Object> remoteInbound = new HashMap<>();
        remoteInbound.put("ssrc", ssrc);
        remoteInbound.put("kind", kind);
        remoteInbound.put("roundTripTime", 0.0);
        remoteInbound.put("jitter", 0.0);
        remoteInbound.put("packetsLost", 0);
        stats.put(remoteInboundId, new RTCStats(nowUs, "remote-inbound-rtp", remoteInboundId, remoteInbound));
        if (video) {
          VideoTrack sentTrack = (VideoTrack) sent;
          String senderId = "RTCMediaStreamTrack_sender_" + (++trackIndex);
          Map<String, Object> sender = new HashMap<>();
          sender.put("kind", kind);
          sender.put("trackIdentifier", sent.id());
          sender.put("frameWidth", (long) sentTrack.lastWidth());
          sender.put("frameHeight", (long) sentTrack.lastHeight());
          stats.put(senderId, new RTCStats(nowUs, "track", senderId, sender));
          VideoSource videoSource = sentTrack.source();
          if (videoSource != null) {
            String sourceId = "RTCVideoSource_" + trackIndex;
            Map<String, Object> source = new HashMap<>();
            source.put("kind", kind);
            source.put("trackIdentifier", sent.id());
            source.put("width", (long) videoSource.lastWidth());
            source.put("height", (long) videoSource.lastHeight());
            source.put("framesPerSecond", (long) videoSource.lastFps());
            stats.put(sourceId, new RTCStats(nowUs, "media-source", sourceId, source));
          }
        }
      }
    }
    return new RTCStatsReport(nowUs, stats);
  }

  private static String randomString(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return builder.toString();
  }

  /**
   * The DTLS fingerprint is 32 random bytes written as colon-separated hex pairs, not the digest
   * of a generated certificate as in the engine. No DTLS handshake here ever checks it.
   */
  private static String fingerprint() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      if (builder.length() > 0) builder.append(':');
      builder.append(String.format("%02X", b));
    }
    return builder.toString();
  }
}
