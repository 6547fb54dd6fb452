/*
 * Drives the launcher Activity under Robolectric and checks what its screen and HTTPS port show.
 * Each test prepares the phone and starts the Activity, and stop destroys it and drains the main
 * looper. The click and status helpers move the main looper's clock on by one second, so the
 * refresh task has redrawn before the view text is read. The tests reach the endpoint through
 * Server, which connects to the fixed port.
 */
package com.velronix.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import phone.Phone;

/** The phone's own screen, through the launcher Activity as it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> app;

  /**
   * Each test prepares the phone before starting the Activity, so every test starts from the same
   * setup.
   */
  @Before public void start() { Phone.install(); app = Phone.start(); }
  /**
   * Idling after destroy lets callbacks already posted to the main looper run before the next
   * test.
   */
  @After public void stop() { app.destroy(); shadowOf(Looper.getMainLooper()).idle(); }

  private String click(int button) {
    app.get().findViewById(button).performClick();
    // One second of looper time covers a full refresh interval, so the status has been redrawn
    // after the click; an empty message returned means the action succeeded.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    return text(R.id.message);
  }
  private String text(int view) { return ((TextView) app.get().findViewById(view)).getText().toString(); }
  private String status() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    return text(R.id.status);
  }

  @Test public void startsAndAnswersSignedIdentity() throws Exception {
    // The nonce is 48 hex characters; the answer must verify as signed, echo the nonce, and carry
    // the fingerprint of the certificate seen in the handshake.
    JSONObject identity = Wire.verify(Server.call("GET", "/identity?nonce=" + "7f".repeat(24), null, new byte[0]));
    assertEquals("7f".repeat(24), identity.getString("nonce"));
    assertEquals(Wire.hash(Server.served.getEncoded()), identity.getString("fingerprint"));
    assertTrue(status().contains("Port: 43831\nFingerprint: " + identity.getString("fingerprint")));
  }

  @Test public void savedNameAndOutputShowAgainAfterRestart() {
    ((EditText) app.get().findViewById(R.id.name)).setText("Hall B");
    // An empty message means configure accepted the name and the picker's current output.
    assertEquals("", click(R.id.save));
    assertTrue(status().startsWith("Name: Hall B\nOutput: 2:Phone speaker:"));
    // Destroying the Activity and starting it again rereads the saved settings from the app's
    // files, so the name and output must come back.
    app.destroy();
    app = Phone.start();
    assertEquals("Hall B", text(R.id.name));
    assertTrue(status().contains("Output: 2:Phone speaker:"));
    assertTrue(text(R.id.status).contains("available true"));
  }

  @Test public void allowSetupThenApproveThePendingServer() throws Exception {
    // Before setup is opened, approving with no pending request shows the refusal, and an
    // enrollment is answered with 400.
    assertEquals("Approval expired", click(R.id.approve));
    assertEquals(400, new Server().enroll("1".repeat(64)).getInt("http"));
    click(R.id.allow);
    assertTrue(status().contains("Setup open: true"));
    Server server = new Server();
    // After setup opens, the enrollment waits as pending until the Approve button is pressed.
    assertTrue(server.enroll("1".repeat(64)).getBoolean("pending"));
    assertTrue(status().contains("Pending request: Control room (" + server.identity.id + ")"));
    assertEquals("", click(R.id.approve));
    assertTrue(status().contains("Server approved: true"));
  }

  @Test public void disconnectForgetsTheServer() throws Exception {
    click(R.id.allow);
    new Server().enroll("2".repeat(64));
    click(R.id.approve);
    // While a server is approved, opening setup again is refused; after disconnect the old token
    // gets 401 and setup opens.
    assertEquals("Disconnect the current VelroNix first", click(R.id.allow));
    assertEquals("", click(R.id.disconnect));
    assertTrue(status().contains("Server approved: false"));
    assertEquals(401, Server.call("GET", "/status", "2".repeat(64), new byte[0]).getInt("http"));
    assertEquals("", click(R.id.allow));
  }

  @Test public void speakerTestPlaysOnTheChosenOutputOnly() {
    // Before Save no output is chosen, so the test command fails; after Save it completes with an
    // empty error, which leaves the trailing space in the journal line.
    click(R.id.test);
    assertTrue(status().contains(
        "render-failed Select an available audio output on the Android endpoint"));
    click(R.id.save);
    click(R.id.test);
    assertTrue(status().matches("(?s).*Recent commands:\n\\S+: render-completed \n.*"));
  }
}
