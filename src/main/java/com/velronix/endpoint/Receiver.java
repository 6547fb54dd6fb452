/*
 * Runs a headless audio endpoint that takes JSON commands over TLS HTTP/1.1, checks them, records
 * each in a persisted journal and passes them to a Player. Requests go from the acceptor thread to
 * the client pool, through serve (HTTP parsing), then route (bearer check and dispatch), and
 * finally to status, the asset cache, command or disconnect. command checks identity, expiry,
 * replay and limits, then runs its action at once or schedules it on the single clock thread.
 * Enrollment takes three calls in order: openEnrollment, a POST to /enroll that stores pending,
 * and approve, which moves pending into trust. The instance monitor guards the state JSON,
 * journal, timers, streams and pending request, and close stops every thread and socket.
 */
package com.velronix.endpoint;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/** Complete Android headless endpoint: HTTPS commands, replay cache, discovery, and journal. */
public final class Receiver implements AutoCloseable {
  /** Minimal audio executor boundary. */
  public interface Player {
    /**
     * Receives configure, stop, stream-chunk and accepted commands; an exception thrown inside a
     * command's action marks that command render-failed.
     */
    void command(JSONObject command) throws Exception;
    JSONObject status() throws Exception;
  }

  /**
   * Supplies the TLS context, device id, fingerprint and signing for identity and discovery
   * replies.
   */
  public final Wire.Identity identity;
  private final File root;
  private final File cache;
  private final File stateFile;
  private final Player player;
  private final boolean loopback;
  /**
   * Persisted JSON with name, outputId, trust and a snapshot of the journal; save rewrites all of
   * it.
   */
  private JSONObject state;
  /**
   * Enrollment request waiting for local approval; it carries its own expiresAt, 120 seconds after
   * creation.
   */
  private JSONObject pending;
  private String error = "";
  /**
   * Time of the last authenticated request; status reports networkConnected while this is under 15
   * seconds old.
   */
  private long lastSeen;
  private long enrollmentUntil;
  private volatile boolean closed;
  private MulticastSocket discovery;
  private SSLServerSocket server;
  /**
   * Allows only one asset upload body to be read at a time across all connections.
   */
  private boolean uploading;
  /**
   * Keeps insertion order so status can return the newest 50 entries; keyed by id, which is what
   * detects replays.
   */
  private final LinkedHashMap<String, JSONObject> commands = new LinkedHashMap<>();
  /**
   * Delayed play-cached actions that have not fired yet, so stop and disconnect can cancel them.
   */
  private final Map<String, ScheduledFuture<?>> timers = new HashMap<>();
  /**
   * Active stream id mapped to its priority, last accepted seq and lastAt time.
   */
  private final Map<String, JSONObject> streams = new HashMap<>();
  /**
   * One thread runs both the stream watchdog and the delayed actions; both also lock this
   * instance.
   */
  private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
  /**
   * Eight workers and a queue of 16; the acceptor closes any further connection when both are
   * full.
   */
  private final ThreadPoolExecutor clients = new ThreadPoolExecutor(
      8, 8, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
  private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());

  /**
   * Reloads the journal. Entries left accepted or render-started become unknown-after-restart,
   * because their outcome was lost with the process.
   */
  public Receiver(File root, Player player, boolean loopbackAllowed) throws Exception {
    this.root = root;
    this.player = player;
    loopback = loopbackAllowed;
    root.mkdirs();
    identity = new Wire.Identity(root);
    cache = new File(root, "cache");
    cache.mkdirs();
    stateFile = new File(root, "receiver.json");
    state = Wire.load(stateFile);
    JSONArray old = state.optJSONArray("commands");
    if (old != null) for (int i = 0; i < old.length(); i++) {
      JSONObject item = old.getJSONObject(i);
      if (Arrays.asList("accepted", "render-started").contains(item.optString("state")))
        item.put("state", "unknown-after-restart");
      commands.put(item.getString("id"), item);
    }
    save();
    // Every second, any stream with no chunk for more than 5 seconds is stopped and marked
    // render-failed. For example, lastAt 10000 and now 15001 differ by 5001, so it times out.
    clock.scheduleWithFixedDelay(() -> {
      synchronized (Receiver.this) {
        if (closed) return;
        for (String id : new ArrayList<>(streams.keySet())) {
          if (System.currentTimeMillis() - streams.get(id).optLong("lastAt") > 5000) {
            streams.remove(id);
            try {
              player.command(new JSONObject().put("operation", "stop")
                  .put("id", UUID.randomUUID().toString()).put("targetId", id).put("priority", 1000));
            } catch (Exception e) { error = e.getMessage(); }
            result(id, "render-failed", "Audio stream timed out");
          }
        }
      }
    }, 1, 1, TimeUnit.SECONDS);
  }

  /**
   * The journal is copied into state before the write so the file always holds the current map.
   */
  private void save() throws Exception { state.put("commands", new JSONArray(commands.values())); Wire.save(stateFile, state); }
  /**
   * The player is configured first, so if it throws, the stored name and output stay unchanged.
   */
  public synchronized void configure(String name, String output) throws Exception {
    player.command(new JSONObject().put("operation", "configure").put("outputId", output));
    state.put("name", Wire.limited(name, 120)).put("outputId", output); save();
  }
  public synchronized String output() { return state.optString("outputId"); }
  /**
   * Opens a two-minute window for POST /enroll and drops any earlier pending request; this is
   * refused while a server is trusted.
   */
  public synchronized void openEnrollment() throws Exception {
    if (state.has("trust")) throw new IOException("Disconnect the current VelroNix first");
    pending = null; enrollmentUntil = System.currentTimeMillis() + 120000;
  }
  /**
   * Approval needs a live pending request whose serverId matches the given id exactly.
   */
  public synchronized void approve(String serverDeviceId) throws Exception {
    if (pending == null || pending.optLong("expiresAt") < System.currentTimeMillis()
        || !serverDeviceId.equals(pending.optString("serverId"))) throw new IOException("Approval expired");
    state.put("trust", pending); pending = null; enrollmentUntil = 0; save();
  }
  public synchronized void disconnect() throws Exception {
    state.remove("trust"); pending = null; lastSeen = 0; enrollmentUntil = 0;
    // Each delayed command is cancelled and journaled as cancelled before streams are cleared and
    // the player gets a priority-1000 stop.
    for (String id : new ArrayList<>(timers.keySet())) { timers.remove(id).cancel(false); result(id, "cancelled", ""); }
    streams.clear(); save(); player.command(new JSONObject().put("operation", "stop").put("priority", 1000));
  }
  /**
   * Adds pending-server details, window state and the fingerprint to status; route never returns
   * this view.
   */
  public synchronized JSONObject localStatus() throws Exception {
    JSONObject s = status();
    if (pending != null) s.put("pending", new JSONObject().put("serverId", pending.optString("serverId"))
        .put("name", pending.optString("name")));
    return s.put("enrollmentOpen", System.currentTimeMillis() < enrollmentUntil)
        .put("fingerprint", identity.fingerprint);
  }
  public synchronized JSONObject status() throws Exception {
    JSONArray recent = new JSONArray();
    // Skips the first size-50 entries. With 120 entries, indexes 0 to 69 are skipped and the
    // newest 50 are kept; with 30, the threshold is 0 and all are kept.
    int index = 0; for (JSONObject item : commands.values()) if (index++ >= Math.max(0, commands.size() - 50)) recent.put(item);
    JSONObject audio = player.status();
    return new JSONObject().put("deviceId", identity.id).put("name", state.optString("name", "Android PA endpoint"))
      .put("version", "0.7.2-rc.13.android.1").put("platform", "android")
      .put("serverApproved", state.has("trust"))
      .put("networkConnected", state.has("trust") && System.currentTimeMillis() - lastSeen < 15000)
      .put("audioDeviceAvailable", audio.optBoolean("deviceAvailable")).put("outputId", output())
      .put("audio", audio).put("commands", recent).put("lastError", error)
      .put("physicalAudibilityVerified", false).put("at", System.currentTimeMillis());
  }
  /**
   * Moves a journaled command to a new state. Unknown ids are ignored, and so are updates to a
   * command that is already finished.
   */
  public synchronized void result(String id, String next, String detail) {
    try {
      JSONObject item = commands.get(id);
      List<String> terminal = Arrays.asList("render-failed", "render-completed", "render-interrupted", "cancelled");
      // A finished command keeps its result, e.g. a timed-out stream stays render-failed when the
      // stop that ends it reports the interruption.
      if (item == null || terminal.contains(item.optString("state"))) return;
      // Reaching a terminal state also drops the stream entry and cancels any pending timer, so
      // later chunks are ignored and the timer never fires.
      if (terminal.contains(next)) {
        streams.remove(id); ScheduledFuture<?> timer = timers.remove(id); if (timer != null) timer.cancel(false);
      }
      item.put("state", next).put("at", System.currentTimeMillis());
      // The detail goes both on the entry and into lastError, cut to 600 characters.
      if (detail != null && !detail.isEmpty()) { item.put("error", Wire.limited(detail, 600)); error = Wire.limited(detail, 600); }
      save();
    } catch (Exception journal) { error = "Playback result could not be saved: " + journal.getMessage(); }
  }
  /**
   * Sends a speaker test through the normal command path with priority 60 and a 10-second expiry.
   */
  public synchronized JSONObject test() throws Exception {
    return command(new JSONObject().put("id", UUID.randomUUID().toString()).put("operation", "speaker-test")
        .put("priority", 60).put("expiresAt", System.currentTimeMillis() + 10000));
  }

  /** Accept one already-authenticated VelroNix command through the deterministic replay state machine. */
  public synchronized JSONObject command(JSONObject command) throws Exception {
    String id = command.getString("id"), operation = command.getString("operation");
    long now = System.currentTimeMillis(), expires = command.getLong("expiresAt");
    // Ids are 1 to 120 characters from letters, digits, underscore and dash, with three reserved
    // names rejected.
    if (!id.matches("[A-Za-z0-9_-]{1,120}")
        || Arrays.asList("__proto__", "constructor", "prototype").contains(id))
      throw new IOException("Invalid command identity");
    // Expiry must fall within the next 60 seconds. With now at 1000000, expiresAt 1070000 is
    // rejected as too far ahead and 999999 as expired.
    if (expires < now || expires > now + 60000L) throw new IOException("Command expired or clock offset is unsafe");
    // Chunks skip the journal and carry their stream's id. They apply only to a started stream
    // with a strictly higher seq; stale or unknown chunks return ignored, not an error.
    if (operation.equals("stream-chunk")) {
      JSONObject stream = streams.get(id);
      if (stream == null || !command.has("seq") || command.getLong("seq") <= stream.optLong("seq", -1)) {
        return new JSONObject().put("ignored", true);
      }
      // The limit is on the base64 text length, not on decoded bytes.
      if (command.getString("pcmBase64").length() > 128000) throw new IOException("Invalid stream buffer");
      stream.put("seq", command.getLong("seq")).put("lastAt", now);
      player.command(command);
      return new JSONObject().put("accepted", true);
    }
    // A replayed id returns a copy of its journal entry marked duplicate and is not run again.
    if (commands.containsKey(id)) return new JSONObject(commands.get(id).toString()).put("duplicate", true);
    if (!Arrays.asList("speaker-test", "play-cached", "stream-start", "stop", "speak").contains(operation))
      throw new IOException("Unsupported playback operation");
    int priority = command.getInt("priority");
    if (priority < 0 || priority > 1000) throw new IOException("Invalid priority");
    if (operation.equals("play-cached")) {
      String hash = command.getString("assetSha256"), extension = command.getString("extension");
      if (!hash.matches("[a-f0-9]{64}") || !Arrays.asList(".wav", ".mp3", ".m4a", ".aac", ".wma").contains(extension))
        throw new IOException("Unsupported cached file");
      File file = new File(cache, hash);
      // The whole file, up to 64 MiB, is hashed again before each play so a damaged cache entry is
      // refused; the player then gets its absolute path.
      if (!file.exists() || !Wire.hash(Wire.read(file, 64 * 1024 * 1024)).equals(hash))
        throw new IOException("Cached audio missing or damaged");
      command.put("file", file.getAbsolutePath());
    }
    if (operation.equals("speak") && (command.optString("text").trim().isEmpty()
        || command.getString("text").length() > 2000)) {
      throw new IOException("Announcement must be 1 to 2,000 characters");
    }
    if (operation.equals("stream-start")) {
      if (!Arrays.asList(16000, 48000).contains(command.optInt("sampleRate"))
          || !Arrays.asList(1, 2).contains(command.optInt("channels"))) throw new IOException("Unsupported stream format");
    }
    // Only play-cached honours executeAt, which defaults to now. Now 1000 with executeAt 6000
    // gives 5000 ms, so it is scheduled; -1500 runs at once.
    long delay = operation.equals("play-cached") ? command.optLong("executeAt", now) - now : 0;
    if (delay > 10000 || delay < -2000 || now + delay > expires) throw new IOException("Playback time is outside allowed window");
    // Entries whose last update is over seven days old are pruned before the 10000-entry cap is
    // checked.
    Iterator<JSONObject> old = commands.values().iterator();
    while (old.hasNext()) if (old.next().optLong("at") < now - 7L * 24 * 60 * 60 * 1000) old.remove();
    if (commands.size() >= 10000) throw new IOException("Playback journal full");
    // The journal stores a fresh summary rather than the command, so fields such as text or pcm
    // data are never persisted.
    JSONObject accepted = new JSONObject().put("id", id).put("priority", priority)
        .put("occurrenceKey", Wire.limited(command.optString("occurrenceKey"), 500))
        .put("state", "accepted").put("at", now).put("physicalAudibilityVerified", false);
    commands.put(id, accepted); save();
    // Runs under the instance lock, either on the calling thread or later on the clock thread.
    Runnable action = () -> {
      synchronized (Receiver.this) {
        // Removing its own timer first keeps a stop that runs later from trying to cancel an
        // action that already fired.
        timers.remove(id);
        try {
          // A stop without targetId cancels every delayed command of equal or lower priority; with
          // a targetId it cancels only that one. A stop at priority 60 cancels timers at 50 and 60
          // but not 70.
          if (operation.equals("stop")) {
            String target = command.optString("targetId");
            for (String playId : new ArrayList<>(timers.keySet())) if (target.isEmpty()
                ? priority >= commands.get(playId).optInt("priority") : target.equals(playId)) {
              timers.remove(playId).cancel(false);
              result(playId, "cancelled", "");
            }
            // The same rule ends streams, after which their chunks are ignored.
            for (String streamId : new ArrayList<>(streams.keySet())) if (target.isEmpty()
                ? priority >= streams.get(streamId).optInt("priority") : target.equals(streamId))
              streams.remove(streamId);
          }
          // A new stream replaces any stream of the same priority; seq starts at -1, so the first
          // chunk needs seq 0 or higher.
          if (operation.equals("stream-start")) {
            for (String streamId : new ArrayList<>(streams.keySet()))
              if (streams.get(streamId).optInt("priority") == priority) streams.remove(streamId);
            streams.put(id, new JSONObject().put("priority", priority).put("seq", -1)
                .put("lastAt", System.currentTimeMillis()));
          }
          // Delayed commands are checked against their expiry again when they fire; stop commands
          // are exempt.
          if (!operation.equals("stop") && System.currentTimeMillis() > expires) {
            throw new IOException("Playback command expired before execution");
          }
          player.command(command);
        }
        catch (Exception playFail) { result(id, "render-failed", playFail.getMessage()); }
      }
    };
    // Immediate actions run before returning. The copied entry is the same object result updates,
    // so an immediate failure already shows render-failed.
    if (delay > 0) timers.put(id, clock.schedule(action, delay, TimeUnit.MILLISECONDS));
    else action.run();
    return new JSONObject(accepted.toString());
  }

  /**
   * Compares the whole header with Bearer plus the trusted token using MessageDigest.isEqual;
   * returns false when nothing is trusted.
   */
  private synchronized boolean authenticated(String header) {
    JSONObject trust = state.optJSONObject("trust");
    return trust != null && MessageDigest.isEqual(
        Wire.bytes("Bearer " + trust.optString("token")), Wire.bytes(header));
  }

  /**
   * Identity challenges and enrollment work without a token; every other route needs the bearer
   * token and refreshes lastSeen.
   */
  private JSONObject route(String method, String path, String authorization, byte[] body) throws Exception {
    if (method.equals("GET") && path.startsWith("/identity?nonce=")) {
      String nonce = path.substring("/identity?nonce=".length());
      // The caller's 48-hex nonce is signed together with the name, version and fingerprint so the
      // caller can check whom it reached.
      if (!nonce.matches("[a-f0-9]{48}")) throw new IOException("Invalid identity challenge");
      synchronized (this) { return identity.sign(new JSONObject().put("nonce", nonce)
          .put("name", state.optString("name", "Android PA endpoint")).put("platform", "android")
          .put("version", "0.7.2-rc.13.android.1").put("fingerprint", identity.fingerprint)); }
    }
    if (method.equals("POST") && path.equals("/enroll")) synchronized (this) {
      // Enrollment works only inside the open window, with no trusted server and no pending
      // request.
      if (state.has("trust") || pending != null || System.currentTimeMillis() > enrollmentUntil)
        throw new IOException("Open Allow setup on the Android endpoint first");
      JSONObject signed = Wire.verify(new JSONObject(new String(body, StandardCharsets.UTF_8)));
      // The signed request must carry a 64-hex token and name this device's id and fingerprint.
      if (!signed.optString("token").matches("[a-f0-9]{64}") || !identity.id.equals(signed.optString("adapterId"))
          || !identity.fingerprint.equals(signed.optString("fingerprint"))) throw new IOException("Invalid enrollment request");
      pending = new JSONObject().put("serverId", signed.getString("deviceId"))
          .put("name", Wire.limited(signed.optString("name", "VelroNix"), 120))
          .put("token", signed.getString("token")).put("expiresAt", System.currentTimeMillis() + 120000);
      return new JSONObject().put("pending", true);
    }
    if (!authenticated(authorization)) throw new SecurityException("Adapter approval is required");
    synchronized (this) { lastSeen = System.currentTimeMillis(); }
    if (method.equals("GET") && path.equals("/status")) return status();
    if (path.matches("/assets/[a-f0-9]{64}")) {
      // substring(8) removes the leading /assets/ and leaves the 64-hex hash.
      String hash = path.substring(8); File file = new File(cache, hash);
      if (method.equals("GET")) return new JSONObject().put("present", file.exists() && Wire.hash(Wire.read(file, 64 * 1024 * 1024)).equals(hash));
      if (method.equals("PUT")) {
        // The body must be non-empty and hash to the name in the path.
        if (body.length == 0 || !Wire.hash(body).equals(hash)) throw new IOException("Audio file hash does not match");
        long used = 0; File[] files = cache.listFiles();
        if (files != null) for (File old : files) used += old.length();
        // The 2 GiB total applies only to new files. With 1 MiB free, a new 2 MiB asset is
        // refused, but rewriting an existing hash is not.
        if (!file.exists() && used + body.length > 2L * 1024 * 1024 * 1024) throw new IOException("Audio cache is full");
        Wire.atomic(file, body); return new JSONObject().put("stored", true);
      }
    }
    if (method.equals("POST") && path.equals("/commands")) return command(new JSONObject(new String(body, StandardCharsets.UTF_8)));
    if (method.equals("POST") && path.equals("/revoke")) { disconnect(); return new JSONObject().put("revoked", true); }
    throw new IOException("Unknown endpoint operation");
  }

  /**
   * Binds a TLSv1.2 listener, then accepts only private peer addresses (loopback only when
   * allowed) and gives each a 15-second read timeout. It then sends the stored output to the
   * player and, if asked, starts discovery.
   */
  public void start(InetAddress address, int port, boolean discoverable) throws Exception {
    SSLServerSocketFactory factory = identity.tls.getServerSocketFactory();
    server = (SSLServerSocket) factory.createServerSocket(); server.setReuseAddress(true);
    server.bind(new InetSocketAddress(address, port));
    server.setEnabledProtocols(new String[] {"TLSv1.2"});
    Thread acceptor = new Thread(() -> {
      while (!closed) try {
        Socket socket = server.accept();
        if (!Wire.privateAddress(socket.getInetAddress(), loopback)) { socket.close(); continue; }
        socket.setSoTimeout(15000); sockets.add(socket);
        try { clients.execute(() -> serve(socket)); }
        catch (RejectedExecutionException full) { sockets.remove(socket); socket.close(); }
      } catch (Exception e) { if (!closed) error = "Receiver listener: " + e.getMessage(); }
    }, "VelroNix-HTTPS");
    acceptor.setDaemon(true); acceptor.start();
    player.command(new JSONObject().put("operation", "configure").put("outputId", output()));
    if (discoverable) {
      // Listens on port 43831 and joins the group on every interface that is up, not loopback and
      // supports multicast, ignoring failures on any one interface.
      discovery = new MulticastSocket(null); discovery.setReuseAddress(true);
      discovery.bind(new InetSocketAddress(43831)); discovery.setTimeToLive(1);
      boolean joined = false;
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.supportsMulticast()) {
          try {
            discovery.joinGroup(new InetSocketAddress("239.255.43.31", 43831), networkInterface);
            joined = true;
          } catch (Exception ignored) { }
        }
      }
      // Without any joined interface the listener thread still starts, and lastError suggests
      // manual adding.
      if (!joined) error = "Discovery unavailable; use Add manually";
      Thread discoverer = new Thread(this::discover, "VelroNix-discovery");
      discoverer.setDaemon(true); discoverer.start();
    }
  }
  /**
   * Valid only after start has bound the server.
   */
  public int port() { return server.getLocalPort(); }

  /**
   * Answers discovery datagrams of at most 1000 bytes from private addresses, naming the protocol
   * and a 48-hex nonce. It replies at most once per 250 ms, and packets dropped while throttled
   * are not queued. The signed reply adds the listening port and goes back to the sender.
   */
  private void discover() {
    long lastReply = 0;
    while (!closed) try {
      byte[] data = new byte[1200]; DatagramPacket packet = new DatagramPacket(data, data.length);
      discovery.receive(packet);
      if (!Wire.privateAddress(packet.getAddress(), false) || packet.getLength() > 1000) continue;
      if (System.currentTimeMillis() - lastReply < 250) continue;
      JSONObject challenge = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
      String nonce = challenge.optString("nonce");
      if (!"velronix-network-audio-v1".equals(challenge.optString("protocol")) || !nonce.matches("[a-f0-9]{48}")) continue;
      lastReply = System.currentTimeMillis();
      JSONObject reply; synchronized (this) { reply = identity.sign(new JSONObject().put("nonce", nonce)
          .put("name", state.optString("name", "Android PA endpoint")).put("platform", "android")
          .put("version", "0.7.2-rc.13.android.1").put("port", port()).put("fingerprint", identity.fingerprint)); }
      byte[] out = Wire.bytes(reply.toString());
      discovery.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
    } catch (Exception e) { if (!closed) error = "Discovery: " + e.getMessage(); }
  }

  /**
   * Reads up to a line feed with an 8192-byte cap and drops carriage returns; end of stream
   * returns null even after a partial line.
   */
  private static String line(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); int value;
    while ((value = in.read()) != -1) { if (value == 10) break; if (out.size() >= 8192) throw new IOException("Header line too long"); out.write(value); }
    if (value == -1) return null;
    return new String(out.toByteArray(), StandardCharsets.US_ASCII).replace("\r", "");
  }
  private static String header(Map<String, String> headers, String name, String fallback) {
    String value = headers.get(name); return value == null ? fallback : value;
  }
  private void serve(Socket socket) {
    boolean uploadLocked = false;
    try (InputStream in = new BufferedInputStream(socket.getInputStream());
         OutputStream out = socket.getOutputStream()) {
      // The session is invalidated straight after the handshake so later connections cannot resume
      // it.
      try {
        ((SSLSocket) socket).startHandshake();
        ((SSLSocket) socket).getSession().invalidate();
      }
      catch (Exception failed) { return; }
      // Serves requests one after another while keep-alive holds.
      while (!closed) {
        String requestLine = line(in); if (requestLine == null) return;
        // Anything but a three-part HTTP/1.1 request line closes the connection with no response.
        String[] parts = requestLine.split(" "); if (parts.length != 3) return;
        if (!parts[2].equals("HTTP/1.1")) return;
        Map<String, String> headers = new HashMap<>(); int size = requestLine.length(); String row;
        // Header problems (more than 16384 bytes counting the request line, no name, or a name
        // repeated case-insensitively) leave the loop and close the connection without a response.
        while ((row = line(in)) != null && !row.isEmpty()) {
          size += row.length(); if (size > 16384) throw new IOException("Headers too large");
          int colon = row.indexOf(':'); if (colon < 1) throw new IOException("Invalid header");
          String name = row.substring(0, colon).toLowerCase(Locale.ROOT);
          if (headers.put(name, row.substring(colon + 1).trim()) != null) throw new IOException("Duplicate header");
        }
        int length, status = 200; JSONObject answer;
        try {
          // Requests with a transfer-encoding or origin header are answered 401.
          if (headers.containsKey("transfer-encoding") || headers.containsKey("origin"))
            throw new SecurityException("Use authenticated VelroNix endpoint commands");
          // A non-numeric length throws and is answered 400.
          length = Integer.parseInt(header(headers, "content-length", "0"));
          boolean asset = parts[0].equals("PUT") && parts[1].matches("/assets/[a-f0-9]{64}");
          int maximum = asset ? 64 * 1024 * 1024 : 256 * 1024;
          if (length > maximum || length < 0) throw new IOException("Request is too large");
          // Asset uploads are authenticated and locked before their body is read; a second
          // concurrent upload gets 400.
          if (asset) {
            if (!authenticated(header(headers, "authorization", ""))) throw new SecurityException("Adapter approval is required");
            synchronized (this) {
              if (uploading) throw new IOException("An audio transfer is already in progress");
              uploading = true; uploadLocked = true;
            }
          }
          answer = route(parts[0], parts[1], header(headers, "authorization", ""), Wire.read(in, length, maximum));
          if (uploadLocked) synchronized (this) { uploading = false; uploadLocked = false; }
        }
        catch (SecurityException denied) { status = 401; answer = new JSONObject().put("error", denied.getMessage());
          if (uploadLocked) synchronized (this) { uploading = false; uploadLocked = false; } }
        catch (Exception failure) { status = 400; answer = new JSONObject().put("error", Wire.limited(String.valueOf(failure.getMessage()), 600));
          if (uploadLocked) synchronized (this) { uploading = false; uploadLocked = false; } }
        finally {
          if (uploadLocked) synchronized (this) { uploading = false; uploadLocked = false; }
        }
        byte[] response = Wire.bytes(answer.toString());
        // Any error response closes the connection; success keeps it open unless the client asked
        // to close.
        boolean keepAlive = status == 200 && !header(headers, "connection", "").equalsIgnoreCase("close");
        out.write(Wire.bytes("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
            + "Content-Type: application/json\r\nCache-Control: no-store\r\n"
            + "Content-Length: " + response.length + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n"));
        out.write(response); out.flush();
        if (!keepAlive) return;
      }
    } catch (Exception ignored) {
    } finally {
      // Clears the upload flag if an I/O error left the loop while it was held.
      if (uploadLocked) synchronized (this) { uploading = false; }
      sockets.remove(socket);
      try { socket.close(); } catch (Exception ignored) { }
    }
  }

  /**
   * Sets closed first so the loops stop and errors are not recorded. Shutting the clock drops the
   * watchdog and delayed commands. Closing client sockets ends blocked reads, and the final stop
   * reaches the player with errors ignored.
   */
  @Override public synchronized void close() {
    closed = true; clock.shutdownNow();
    synchronized (sockets) { for (Socket socket : new ArrayList<>(sockets)) try { socket.close(); } catch (Exception ignored) { } }
    clients.shutdownNow();
    try { if (server != null) server.close(); } catch (Exception ignored) { }
    if (discovery != null) discovery.close();
    try { player.command(new JSONObject().put("operation", "stop").put("priority", 1000)); }
    catch (Exception ignored) { }
  }
}
