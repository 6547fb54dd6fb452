/*
 * Exercises the endpoint's HTTPS command API end to end, as the controlling server would. Each
 * test starts the Activity on a prepared phone and presses Save so an output is chosen. Most tests
 * then enroll the fixed TOKEN and approve it from the screen before sending commands. Outcomes are
 * read from the journal through Server.await, which also runs the main looper, and AudioManager
 * shadows remove the output and drop audio focus.
 */
package com.velronix.endpoint;

import static com.velronix.endpoint.Server.await;
import static com.velronix.endpoint.Server.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import phone.Phone;

/** The controlling server's jobs over HTTPS, against the app as it starts, on the stand-in output. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
  /**
   * 64 hex characters, the same length as the tokens in the screen tests.
   */
  private static final String TOKEN = "5e".repeat(32);
  private ActivityController<MainActivity> app;
  private AudioDeviceInfo speaker;

  @Before public void start() {
    // install returns the output device that the removal test later takes away and adds back.
    speaker = Phone.install();
    app = Phone.start();
    // Saving selects the picker's output; without it playback fails, as in the screen's speaker
    // test.
    click(R.id.save);
  }
  @After public void stop() { app.destroy(); shadowOf(Looper.getMainLooper()).idle(); }

  private void click(int button) {
    app.get().findViewById(button).performClick();
    // Unlike the screen tests' helper, this drains queued work without moving the clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }
  /**
   * An enrollment is taken only while setup is open, and the token works only after approval.
   */
  private void approve() throws Exception {
    click(R.id.allow);
    new Server().enroll(TOKEN);
    click(R.id.approve);
  }
  private static JSONObject send(JSONObject command) throws Exception { return Server.post("/commands", TOKEN, command); }
  private static JSONObject status(String token) throws Exception { return Server.call("GET", "/status", token, new byte[0]); }
  private static String stored(int millis) throws Exception {
    byte[] wav = Server.wav(millis);
    // Assets are addressed by the hex SHA-256 of their bytes, so the PUT must send exactly those
    // bytes.
    Server.call("PUT", "/assets/" + Wire.hash(wav), TOKEN, wav);
    return Wire.hash(wav);
  }
  private static JSONObject cached(String id, String hash, int priority) throws Exception {
    return command(id, "play-cached", priority).put("assetSha256", hash).put("extension", ".wav");
  }
  private static JSONObject chunk(String id, int seq) throws Exception {
    // 3200 zero bytes are 100 ms of 16 kHz mono 16-bit audio (16000 × 2 × 0.1); Base64 flag 0 is
    // DEFAULT.
    return send(command(id, "stream-chunk", 10).put("seq", seq).put("pcmBase64", Base64.encodeToString(new byte[3200], 0)));
  }

  @Test public void theApprovedTokenIsTheBearerSecret() throws Exception {
    click(R.id.allow);
    Server server = new Server();
    // A fingerprint that does not match the endpoint's is refused even though the request is
    // validly signed.
    assertEquals("Invalid enrollment request", Server.post("/enroll", null, server.identity.sign(new JSONObject()
        .put("token", TOKEN).put("adapterId", server.identity.id).put("fingerprint", "0"))).getString("error"));
    assertTrue(server.enroll(TOKEN).getBoolean("pending"));
    // A pending token is not yet valid; after approval only that exact token is accepted.
    assertEquals(401, status(TOKEN).getInt("http"));
    click(R.id.approve);
    assertTrue(status(TOKEN).getBoolean("serverApproved"));
    assertEquals(401, status(null).getInt("http"));
    assertEquals(401, status("6f".repeat(32)).getInt("http"));
  }

  @Test public void anAssetIsStoredUnderItsHashAndPlays() throws Exception {
    approve();
    byte[] wav = Server.wav(1000);
    String path = "/assets/" + Wire.hash(wav);
    // A body whose hash differs from the path is refused; here a 900 ms file is sent under the
    // 1000 ms file's hash.
    assertEquals("Audio file hash does not match", Server.call("PUT", path, TOKEN, Server.wav(900)).getString("error"));
    assertFalse(Server.call("GET", path, TOKEN, new byte[0]).getBoolean("present"));
    assertTrue(Server.call("PUT", path, TOKEN, wav).getBoolean("stored"));
    assertTrue(Server.call("GET", path, TOKEN, new byte[0]).getBoolean("present"));
    assertEquals("accepted", send(cached("file", Wire.hash(wav), 60)).getString("state"));
    await(TOKEN, "file", "render-started");
    await(TOKEN, "file", "render-completed");
  }

  @Test public void aScheduledFileWaitsAndAStopCancelsAWaitingOne() throws Exception {
    approve();
    String hash = stored(300);
    long now = System.currentTimeMillis();
    // executeAt holds the first file for 1.5 s; the second waits 8 s and is cancelled by the stop
    // that names it.
    send(cached("later", hash, 60).put("executeAt", now + 1500));
    send(cached("never", hash, 60).put("executeAt", now + 8000));
    send(command("halt", "stop", 60).put("targetId", "never"));
    await(TOKEN, "never", "cancelled");
    await(TOKEN, "halt", "render-completed");
    await(TOKEN, "later", "render-started");
    // The start must come no earlier than the requested executeAt.
    assertTrue(System.currentTimeMillis() >= now + 1500);
    await(TOKEN, "later", "render-completed");
  }

  @Test public void anAnnouncementIsSpokenAndAnEmptyOneRefused() throws Exception {
    approve();
    // Text made of a single space is refused, so blank text does not count toward the allowed
    // length.
    assertEquals("Announcement must be 1 to 2,000 characters",
        send(command("quiet", "speak", 60).put("text", " ")).getString("error"));
    send(command("hello", "speak", 60).put("text", "Gate 4 is now open"));
    await(TOKEN, "hello", "render-completed");
  }

  @Test public void aStreamPlaysIgnoresOldChunksAndFailsWhenSilent() throws Exception {
    approve();
    send(command("live", "stream-start", 60).put("sampleRate", 16000).put("channels", 1));
    // Idling lets the stream start take effect before any chunks arrive.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(chunk("live", 0).getBoolean("accepted"));
    assertTrue(chunk("live", 1).getBoolean("accepted"));
    await(TOKEN, "live", "render-started");
    // A chunk whose seq was already taken is ignored, and once chunks stop the stream fails with a
    // timeout.
    assertTrue(chunk("live", 1).getBoolean("ignored"));
    assertEquals("Audio stream timed out", await(TOKEN, "live", "render-failed").getString("error"));
  }

  @Test public void theJournalAnswersRepeatsAndRefusesBadCommands() throws Exception {
    approve();
    assertEquals("accepted", send(command("once", "stop", 0)).getString("state"));
    // Reusing an id returns the first entry, marked as a duplicate, even when the operation
    // differs.
    JSONObject again = send(command("once", "speak", 60));
    assertTrue(again.getBoolean("duplicate"));
    assertEquals("once", again.getString("id"));
    long now = System.currentTimeMillis();
    // An expiresAt in the past or 61 s ahead is refused, while command's default of 30 s ahead is
    // accepted.
    assertEquals("Command expired or clock offset is unsafe",
        send(command("old", "stop", 0).put("expiresAt", now - 1000)).getString("error"));
    assertEquals("Command expired or clock offset is unsafe",
        send(command("far", "stop", 0).put("expiresAt", now + 61000)).getString("error"));
    assertEquals("Unsupported playback operation", send(command("odd", "dance", 0)).getString("error"));
    assertEquals("Invalid priority", send(command("loud", "stop", 1001)).getString("error"));
  }

  @Test public void aLowerPriorityFailsWhileAHigherOnePlays() throws Exception {
    approve();
    String hash = stored(3000);
    send(cached("alarm", hash, 500));
    await(TOKEN, "alarm", "render-started");
    send(cached("chime", hash, 100));
    // The priority-100 file fails while the priority-500 alarm plays, and the alarm is still in
    // render-started afterwards.
    assertEquals("Higher priority audio is active", await(TOKEN, "chime", "render-failed").getString("error"));
    await(TOKEN, "alarm", "render-started");
  }

  @Test public void musicComesBackAfterAFileUnlessTheFileSaysNot() throws Exception {
    approve();
    String hash = stored(300);
    // The tone sets resumeMusicAfter to false, so no music is waiting to resume before the stream
    // starts.
    send(command("tone", "speaker-test", 60).put("resumeMusicAfter", false));
    await(TOKEN, "tone", "render-completed");
    send(command("music", "stream-start", 10).put("sampleRate", 16000).put("channels", 1));
    shadowOf(Looper.getMainLooper()).idle();
    chunk("music", 0);
    await(TOKEN, "music", "render-started");
    send(cached("file", hash, 60));
    await(TOKEN, "file", "render-completed");
    // After a file with the default setting, the music stream accepts chunks again and reports
    // playing; a file with resumeMusicAfter false then ends it as interrupted.
    assertTrue(chunk("music", 1).getBoolean("accepted"));
    assertTrue(status(TOKEN).getJSONObject("audio").getBoolean("musicPlaying"));
    send(cached("last", hash, 60).put("resumeMusicAfter", false));
    await(TOKEN, "last", "render-completed");
    await(TOKEN, "music", "render-interrupted");
  }

  @Test public void revokeForgetsTheServer() throws Exception {
    approve();
    // After revoke the token gets 401, and setup can be opened and the same token enrolled again.
    assertTrue(Server.post("/revoke", TOKEN, new JSONObject()).getBoolean("revoked"));
    assertEquals(401, status(TOKEN).getInt("http"));
    click(R.id.allow);
    assertTrue(new Server().enroll(TOKEN).getBoolean("pending"));
  }

  @Test public void aRemovedOutputOrLostFocusStopsPlayback() throws Exception {
    approve();
    String hash = stored(5000);
    AudioManager manager = app.get().getSystemService(AudioManager.class);
    send(cached("first", hash, 60));
    await(TOKEN, "first", "render-started");
    // Removing the chosen output interrupts playback and sets the audio error; after it is added
    // back, a focus loss sent to the last focus listener interrupts the next file.
    shadowOf(manager).removeOutputDevice(speaker, true);
    await(TOKEN, "first", "render-interrupted");
    assertEquals("Selected audio output was disconnected", status(TOKEN).getJSONObject("audio").getString("error"));
    shadowOf(manager).addOutputDevice(speaker, true);
    send(cached("second", hash, 60));
    await(TOKEN, "second", "render-started");
    shadowOf(manager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    await(TOKEN, "second", "render-interrupted");
  }

  @Test public void afterARestartAPlayingCommandIsUnknownAndTheIdentityStays() throws Exception {
    approve();
    String fingerprint = Wire.hash(Server.served.getEncoded());
    send(cached("cut", stored(5000), 60));
    await(TOKEN, "cut", "render-started");
    // the process ends while it plays: its journal stays as it was then
    File journal = new File(app.get().getFilesDir(), "endpoint/receiver.json");
    byte[] playing = Files.readAllBytes(journal.toPath());
    app.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    // Writing the snapshot back undoes whatever the shutdown wrote, so the restart sees the
    // journal as it was mid-play.
    Files.write(journal.toPath(), playing);
    app = Phone.start();
    await(TOKEN, "cut", "unknown-after-restart");
    // The same certificate hash after the restart shows that the identity was reloaded, not
    // created anew.
    assertEquals(fingerprint, Wire.hash(Server.served.getEncoded()));
  }
}
