/*
 * Checks the rules in Wire directly under Robolectric: signing and verification, a persistent
 * identity, bounded reads and the address test. refused treats any exception from verify as the
 * expected outcome.
 */
package com.velronix.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the endpoint's wire rests on: signatures, a lasting identity, bodies and addresses. */
@RunWith(RobolectricTestRunner.class)
public class WireTest {
  /**
   * Any exception counts, whether it comes from the signature, key decoding or deviceId checks.
   */
  private static void refused(JSONObject signed) {
    try { Wire.verify(signed); fail("accepted " + signed); } catch (Exception expected) { }
  }

  @Test public void onlyAnUnchangedObjectFromItsOwnKeyVerifies() throws Exception {
    Wire.Identity one = new Wire.Identity(Files.createTempDirectory("one").toFile());
    JSONObject signed = one.sign(new JSONObject().put("token", "a"));
    JSONObject fields = Wire.verify(signed);
    assertEquals("a", fields.getString("token"));
    assertEquals(one.id, fields.getString("deviceId"));
    // Replacing "a" with "b" in the payload text breaks the signature even though the JSON stays
    // valid.
    refused(new JSONObject(signed.toString()).put("payload", signed.getString("payload").replace("\"a\"", "\"b\"")));
    Wire.Identity other = new Wire.Identity(Files.createTempDirectory("other").toFile());
    // Swapping in another identity's key fails because the signature was made with the first key.
    refused(new JSONObject(signed.toString()).put("publicKey", other.sign(new JSONObject()).getString("publicKey")));
    // a valid signature whose deviceId names another key
    KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
    String payload = new JSONObject().put("deviceId", one.id).toString();
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(pair.getPrivate()); signer.update(Wire.bytes(payload));
    // This signature is valid for its own key, so only the deviceId check, which compares that
    // key's hash with one.id, rejects it.
    refused(new JSONObject().put("payload", payload).put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
        .put("publicKey", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)));
  }

  @Test public void identityIsTheSameAfterARestart() throws Exception {
    File root = Files.createTempDirectory("endpoint").toFile();
    // Both identities come from one folder, so the second loads what the first saved.
    Wire.Identity first = new Wire.Identity(root), again = new Wire.Identity(root);
    assertEquals(first.id, again.id);
    assertEquals(first.fingerprint, again.fingerprint);
    // A SHA-256 digest written as hex is 64 characters.
    assertEquals(64, first.fingerprint.length());
  }

  @Test public void bodiesAreReadExactlyWithinTheirLimit() throws Exception {
    // Reading 3 of 5 bytes within a max of 4 succeeds; reading 6 of 5 with max 8 ends early, and 5
    // with max 4 exceeds the limit.
    assertEquals(3, Wire.read(new ByteArrayInputStream(new byte[5]), 3, 4).length);
    for (int[] bad : new int[][] {{6, 8}, {5, 4}}) try {
      Wire.read(new ByteArrayInputStream(new byte[5]), bad[0], bad[1]); fail("read " + bad[0]);
    } catch (Exception expected) { }
  }

  @Test public void onlyPrivateAddressesAndLoopbackWhenAllowedAreServed() throws Exception {
    for (String local : new String[] {"10.1.2.3", "172.20.0.1", "192.168.4.5", "169.254.1.1", "fd12::1", "fe80::1"})
      assertTrue(local, Wire.privateAddress(InetAddress.getByName(local), false));
    for (String outside : new String[] {"8.8.8.8", "172.32.0.1", "2001:db8::1"})
      assertFalse(outside, Wire.privateAddress(InetAddress.getByName(outside), true));
    assertFalse(Wire.privateAddress(InetAddress.getByName("127.0.0.1"), false));
    assertTrue(Wire.privateAddress(InetAddress.getByName("::1"), true));
  }
}
