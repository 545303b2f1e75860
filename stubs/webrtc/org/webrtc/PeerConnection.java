// Stand-in for the WebRTC library's PeerConnection: the native media engine cannot load on a JVM,
// so this one writes session descriptions and ICE candidates from its inputs (its tracks, the
// remote description, the configured ICE servers) and drives the observers in the order a real
// connection does. createOffer/createAnswer hand a generated SDP to onCreateSuccess. Setting a
// description reports the signalling state, then onSetSuccess; a remote description first adds
// its tracks (onAddTrack). After the local description is set, gathering yields a host candidate
// plus one per STUN and TURN server, written into the local description as a real engine does,
// and then COMPLETE. Once both descriptions are set, connectivity checks start and the connection
// reports CONNECTED on the main thread CONNECT_DELAY_MS later. close() reports CLOSED.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PeerConnection {
    /** Time the stand-in's connectivity checks take once both descriptions are set. */
    public static final long CONNECT_DELAY_MS = 1500;

    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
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

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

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

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }
    }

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
            return new Builder(Arrays.asList(uri));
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
                this.urls = new ArrayList<>(urls);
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
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new SecureRandom();
    private final long sessionId;
    private final String iceUfrag;
    private final String icePwd;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<String> receivedMids = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean closed;

    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            if (closed) {
                return;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            setConnectionState(PeerConnectionState.CONNECTED);
        }
    };

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        sessionId = random.nextLong() & Long.MAX_VALUE;
        iceUfrag = randomToken(4);
        icePwd = randomToken(24);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null) {
            throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        }
        if (closed) {
            throw new IllegalStateException("PeerConnection is closed.");
        }
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            return;
        }
        List<String> kinds = new ArrayList<>();
        List<String> directions = new ArrayList<>();
        for (RtpSender sender : senders) {
            kinds.add(sender.track().kind());
            directions.add("sendrecv");
        }
        // The observer is called synchronously on the caller's thread and the constraints are
        // ignored, whereas the real PeerConnection reports on its signalling thread.
        sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, writeSdp(kinds, directions, "actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
            return;
        }
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
            return;
        }
        List<String> kinds = mediaKinds(remoteDescription.description);
        List<String> directions = new ArrayList<>();
        for (String kind : kinds) {
            directions.add(sends(kind) ? "sendrecv" : "recvonly");
        }
        sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(kinds, directions, "active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        if (closed) {
            error = "SetLocalDescription called when PeerConnection is closed.";
        } else if (sdp == null || !isSdp(sdp.description)) {
            error = "SessionDescription is NULL or invalid.";
        } else if (sdp.type == SessionDescription.Type.OFFER && signalingState != SignalingState.STABLE
                || sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            error = "Called in wrong state: " + signalingState;
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        localDescription = sdp;
        setSignalingState(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        gatherCandidates();
        startChecks();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        if (closed) {
            error = "SetRemoteDescription called when PeerConnection is closed.";
        } else if (sdp == null || !isSdp(sdp.description)) {
            error = "Failed to parse SessionDescription.";
        } else if (sdp.type == SessionDescription.Type.OFFER && signalingState != SignalingState.STABLE
                || sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            error = "Called in wrong state: " + signalingState;
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        remoteDescription = sdp;
        setSignalingState(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        addRemoteMedia(sdp.description);
        sdpObserver.onSetSuccess();
        startChecks();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null) {
            return false;
        }
        // Returns true without using the candidate, whereas the real method hands it to the native
        // engine, which can reject a malformed or unmatched candidate.
        return true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        mainHandler.removeCallbacks(connected);
        setSignalingState(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        setConnectionState(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        for (RtpSender sender : senders) {
            sender.track().dispose();
        }
        for (RtpReceiver receiver : receivers) {
            receiver.track().dispose();
        }
        senders.clear();
        receivers.clear();
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setConnectionState(PeerConnectionState state) {
        connectionState = state;
        observer.onConnectionChange(state);
    }

    private boolean sends(String kind) {
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** A remote section that sends media adds a receiver for it, once per media line. */
    private void addRemoteMedia(String sdp) {
        int index = -1;
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                index++;
                kind = line.substring(2, line.indexOf(' ') > 2 ? line.indexOf(' ') : line.length());
            } else if (kind != null && (line.equals("a=sendrecv") || line.equals("a=sendonly"))) {
                String mid = String.valueOf(index);
                if (receivedMids.contains(mid)) {
                    continue;
                }
                receivedMids.add(mid);
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
                        ? new VideoTrack("remote-" + kind + mid) : new AudioTrack("remote-" + kind + mid);
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.add(receiver);
                // Every remote track is reported under the fixed stream id "remote", whereas the
                // real engine takes stream ids from the msid lines of the remote description.
                observer.onAddTrack(receiver, new MediaStream[] {new MediaStream("remote")});
            }
        }
    }

    /**
     * Gathering runs once, after the first local description: a host candidate, a server-reflexive
     * one for the first STUN server and a relayed one for the first TURN server.
     */
    private void gatherCandidates() {
        if (closed || iceGatheringState != IceGatheringState.NEW) {
            return;
        }
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Addresses come from the documentation-only ranges and the ports are random, whereas the
        // real engine gathers from the device's network interfaces and asks the servers.
        String hostAddress = "192.0.2." + (2 + random.nextInt(250));
        int hostPort = 40000 + random.nextInt(20000);
        List<String> lines = new ArrayList<>();
        lines.add(candidateLine(1, 2122260223L, hostAddress, hostPort, "host", null, 0));
        String reflexiveAddress = null;
        int reflexivePort = 0;
        boolean relayed = false;
        // The username and password are never used here, whereas the real engine authenticates to
        // TURN servers with them.
        List<IceServer> servers = configuration.iceServers == null ? new ArrayList<>() : configuration.iceServers;
        for (IceServer server : servers) {
            for (String url : server.urls) {
                if (url.startsWith("stun:") && reflexiveAddress == null) {
                    reflexiveAddress = "198.51.100." + (2 + random.nextInt(250));
                    reflexivePort = 40000 + random.nextInt(20000);
                    lines.add(candidateLine(2, 1686052607L, reflexiveAddress, reflexivePort, "srflx", hostAddress, hostPort));
                } else if ((url.startsWith("turn:") || url.startsWith("turns:")) && !relayed) {
                    relayed = true;
                    lines.add(candidateLine(3, 41885439L, "203.0.113." + (2 + random.nextInt(250)),
                            40000 + random.nextInt(20000), "relay", hostAddress, hostPort));
                }
            }
        }
        for (String line : lines) {
            if (closed) {
                return;
            }
            observer.onIceCandidate(new IceCandidate("0", 0, line));
        }
        if (closed) {
            return;
        }
        localDescription = new SessionDescription(localDescription.type,
                withCandidates(localDescription.description, lines));
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Checks start when offer and answer are both applied and the local candidates are known. */
    private void startChecks() {
        if (closed || connectionState != PeerConnectionState.NEW || localDescription == null
                || remoteDescription == null || signalingState != SignalingState.STABLE
                || iceGatheringState != IceGatheringState.COMPLETE) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        setConnectionState(PeerConnectionState.CONNECTING);
        // CONNECTED follows after a fixed delay whether or not a remote peer exists, whereas the
        // real engine reports it only when a connectivity check succeeds.
        mainHandler.postDelayed(connected, CONNECT_DELAY_MS);
    }

    private String candidateLine(int foundation, long priority, String address, int port, String type,
            String relatedAddress, int relatedPort) {
        StringBuilder line = new StringBuilder("candidate:").append(foundation).append(" 1 udp ")
                .append(priority).append(' ').append(address).append(' ').append(port).append(" typ ").append(type);
        if (relatedAddress != null) {
            line.append(" raddr ").append(relatedAddress).append(" rport ").append(relatedPort);
        }
        return line.append(" generation 0 ufrag ").append(iceUfrag).append(" network-id 1").toString();
    }

    private String writeSdp(List<String> kinds, List<String> directions, String setup) {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (!kinds.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (int i = 0; i < kinds.size(); i++) {
                sdp.append(' ').append(i);
            }
            sdp.append("\r\n");
        }
        for (int i = 0; i < kinds.size(); i++) {
            boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kinds.get(i));
            String payload = video ? "96" : "111";
            // No a=fingerprint line is written and each section lists one codec, whereas a real
            // description carries the DTLS fingerprint and several codecs.
            sdp.append("m=").append(kinds.get(i)).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=").append(directions.get(i)).append("\r\n")
                    .append("a=rtcp-mux\r\n")
                    .append("a=rtpmap:").append(payload).append(video ? " VP8/90000" : " opus/48000/2").append("\r\n");
        }
        return sdp.toString();
    }

    /** The candidate lines go at the end of the first media section, the one the bundle uses. */
    private static String withCandidates(String sdp, List<String> candidates) {
        StringBuilder lines = new StringBuilder();
        for (String candidate : candidates) {
            lines.append("a=").append(candidate).append("\r\n");
        }
        int first = sdp.indexOf("m=");
        int next = first < 0 ? -1 : sdp.indexOf("\r\nm=", first);
        if (next < 0) {
            return sdp.endsWith("\n") ? sdp + lines : sdp + "\r\n" + lines;
        }
        return sdp.substring(0, next + 2) + lines + sdp.substring(next + 2);
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int space = line.indexOf(' ');
                kinds.add(line.substring(2, space > 2 ? space : line.length()));
            }
        }
        return kinds;
    }

    private static boolean isSdp(String text) {
        return text != null && text.startsWith("v=0");
    }

    private String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return token.toString();
    }
}
