package com.velronix.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/** The controlling server's part in tests: HTTPS on loopback, with its own signing identity. */
final class Server {
  /**
   * Holds the leaf certificate from the latest handshake and is shared across calls; tests hash it
   * to compare with the advertised fingerprint.
   */
  static X509Certificate served;
  final Wire.Identity identity;

  /**
   * Each Server gets a new temporary folder, so its identity and id differ from those of every
   * other Server.
   */
  Server() throws Exception { identity = new Wire.Identity(Files.createTempDirectory("server").toFile()); }

  /** One request; the answer's JSON with its HTTP status as "http". */
  static JSONObject call(String method, String path, String token, byte[] body) throws Exception {
    SSLContext tls = SSLContext.getInstance("TLS");
    // This trust manager accepts whatever chain is offered and records its first certificate, so
    // the self-signed endpoint certificate can be reached and inspected.
    tls.init(null, new TrustManager[] {new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) { served = chain[0]; }
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }}, null);
    try (Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", MainActivity.PORT)) {
      OutputStream out = socket.getOutputStream();
      // Connection: close lets readAllBytes below end when the endpoint closes the socket. The
      // Authorization header is sent only with a token, and Content-Length is always sent, as 0
      // for an empty body.
      out.write(Wire.bytes(method + " " + path + " HTTP/1.1\r\nConnection: close\r\n"
          + (token == null ? "" : "Authorization: Bearer " + token + "\r\n") + "Content-Length: " + body.length + "\r\n\r\n"));
      out.write(body); out.flush();
      String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // The status code is read from characters 9 to 11 of the status line, so "HTTP/1.1 401 ..."
      // gives 401; the JSON body starts after the first blank line.
      return new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4)).put("http", Integer.parseInt(answer.substring(9, 12)));
    }
  }
  static JSONObject post(String path, String token, JSONObject body) throws Exception {
    return call("POST", path, token, Wire.bytes(body.toString()));
  }

  /** The signed enrollment request with a fresh token, as the server sends it after reading /identity. */
  JSONObject enroll(String token) throws Exception {
    // adapterId and fingerprint in the enrollment are taken from the endpoint's verified identity
    // answer, so they match the running endpoint.
    JSONObject endpoint = Wire.verify(call("GET", "/identity?nonce=" + "0a".repeat(24), null, new byte[0]));
    return post("/enroll", null, identity.sign(new JSONObject().put("token", token).put("name", "Control room")
        .put("adapterId", endpoint.getString("deviceId")).put("fingerprint", endpoint.getString("fingerprint"))));
  }

  static JSONObject command(String id, String operation, int priority) throws Exception {
    // expiresAt is set 30 seconds ahead, which the journal test shows is accepted while 61 seconds
    // is not.
    return new JSONObject().put("id", id).put("operation", operation).put("priority", priority)
        .put("expiresAt", System.currentTimeMillis() + 30000);
  }

  /** The journal entry of id once it reaches state, running the phone's main looper meanwhile. */
  static JSONObject await(String token, String id, String state) throws Exception {
    // Polls for up to 10 seconds in 50 ms steps, moving the main looper on by 100 ms each round so
    // the app's queued work runs.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      JSONArray journal = call("GET", "/status", token, new byte[0]).getJSONArray("commands");
      for (int i = 0; i < journal.length(); i++) {
        JSONObject item = journal.getJSONObject(i);
        if (!item.getString("id").equals(id)) continue;
        if (item.getString("state").equals(state)) return item;
        // Reaching a different final state fails at once, with the id as the message, instead of
        // waiting out the timeout.
        if (item.getString("state").matches("render-(failed|completed|interrupted)|cancelled"))
          assertEquals(id, state, item.getString("state"));
      }
    }
    fail(id + " never reached " + state);
    return null;
  }

  /** A 16 kHz mono 16-bit WAV file of the given length. */
  static byte[] wav(int millis) {
    // At 16 kHz there are 16 frames per millisecond, so wav(1000) has 16000 frames, 32000 data
    // bytes and 32044 bytes in all, with every sample zero.
    int frames = 16 * millis;
    ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
    // The header fields in order are the RIFF size (36 plus data), a 16-byte fmt chunk, PCM format
    // 1, one channel, 16000 Hz, 32000 bytes per second, 2-byte frames of 16 bits, and then the
    // data size.
    wav.put(Wire.bytes("RIFF")).putInt(36 + frames * 2).put(Wire.bytes("WAVEfmt ")).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
        .put(Wire.bytes("data")).putInt(frames * 2);
    return wav.array();
  }
}
