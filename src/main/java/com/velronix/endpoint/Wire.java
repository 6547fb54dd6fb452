/*
 * Holds the crypto, file and address helpers that the endpoint's protocol uses. Identity creates
 * or reloads a persistent EC key and self-signed certificate from identity.json, and derives an
 * id, a fingerprint and a TLS context from them. Its sign method wraps JSON fields with the
 * signer's key and signature, and verify checks such a wrapper against the key it carries. The
 * byte readers enforce size limits, atomic and save write state through a temporary file and a
 * rename, load reads it back, and privateAddress decides which peer addresses count as local.
 */
package com.velronix.endpoint;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/** Identity, signing, TLS, files and the address rule that the endpoint's wire protocol rests on. */
public final class Wire {
  private Wire() { }

  /** The endpoint's lasting EC P-256 key and self-signed TLS certificate, kept in its folder. */
  public static final class Identity {
    /**
     * Lowercase hex SHA-256 of the public key's encoding; verify requires a payload's deviceId to
     * equal this value for the key it carries.
     */
    public final String id;
    /**
     * Hex SHA-256 of the whole certificate encoding, so it changes with a new certificate even
     * when the key stays the same.
     */
    public final String fingerprint;
    public final SSLContext tls;
    private final PrivateKey key;
    private final PublicKey publicKey;

    public Identity(File root) throws Exception {
      File file = new File(root, "identity.json");
      JSONObject saved = load(file);
      // Only a folder without a saved key gets a new key and certificate; later runs reuse the
      // stored pair, which keeps id and fingerprint stable.
      if (!saved.has("key")) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Android PA endpoint");
        long now = System.currentTimeMillis();
        // The serial is the creation time in milliseconds, and validity starts one day back and
        // runs 100 years; the 100L keeps the 3,153,600,000,000 ms product in long arithmetic.
        X509Certificate made = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 100L * 365 * 86400000L),
            name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        saved.put("key", base64(pair.getPrivate().getEncoded())).put("certificate", base64(made.getEncoded()));
        // The new identity is saved before use, so a failed save aborts construction instead of
        // running with a key that a restart would lose.
        save(file, saved);
      }
      // A fresh identity and a reloaded one are both decoded from the saved JSON, so both go
      // through the same parsing.
      key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(unbase64(saved.getString("key"))));
      X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(unbase64(saved.getString("certificate"))));
      publicKey = certificate.getPublicKey();
      id = hash(publicKey.getEncoded());
      fingerprint = hash(certificate.getEncoded());
      // The key store password is the id, and the same array unlocks the entry in the key manager
      // below.
      char[] password = id.toCharArray();
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null, null);
      store.setKeyEntry("endpoint", key, password, new Certificate[] {certificate});
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      // The context carries this identity's key and certificate for the handshake; trust managers
      // and randomness are null, so the defaults apply.
      tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
    }

    /** The fields with this signer's deviceId, as exact payload text with its public key and signature. */
    public JSONObject sign(JSONObject fields) throws Exception {
      // The round trip through toString copies the fields, so the caller's object is left alone,
      // and any deviceId it held is replaced by this id.
      String payload = new JSONObject(fields.toString()).put("deviceId", id).toString();
      // The signature covers the exact UTF-8 bytes of payload, which is why the payload travels as
      // text rather than as a nested object.
      Signature signer = Signature.getInstance("SHA256withECDSA"); signer.initSign(key); signer.update(bytes(payload));
      return new JSONObject().put("payload", payload).put("publicKey", base64(publicKey.getEncoded()))
          .put("signature", base64(signer.sign()));
    }
  }

  /** The signed fields, only when the signature matches the carried key and deviceId is that key's id. */
  public static JSONObject verify(JSONObject signed) throws Exception {
    byte[] encoded = unbase64(signed.getString("publicKey"));
    String payload = signed.getString("payload");
    // Verification runs over the payload text as received; re-serialising the parsed fields could
    // change key order and fail the check.
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
    verifier.update(bytes(payload));
    JSONObject fields = new JSONObject(payload);
    // Both checks must pass: the signature ties the payload to the carried key, and the deviceId
    // comparison ties the claimed id to that key, so a payload signed by one key cannot claim
    // another key's id.
    if (!verifier.verify(unbase64(signed.getString("signature"))) || !hash(encoded).equals(fields.optString("deviceId")))
      throw new IOException("Invalid signature");
    return fields;
  }

  public static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
  /**
   * Cuts the text to at most max UTF-16 characters and returns shorter text as it is.
   */
  public static String limited(String text, int max) { return text.length() <= max ? text : text.substring(0, max); }
  private static String base64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
  private static byte[] unbase64(String text) { return Base64.decode(text, Base64.NO_WRAP); }

  public static String hash(byte[] data) {
    // Each digest byte becomes two lowercase hex digits, so the result is 64 characters long; the
    // catch only wraps a failure to find SHA-256, which every Java platform must provide.
    try {
      StringBuilder hex = new StringBuilder();
      for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
      return hex.toString();
    } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  public static byte[] read(File file, int max) throws Exception {
    // The size is checked before the file is opened, which also keeps the int cast below in range
    // because max is an int.
    if (file.length() > max) throw new IOException("File is too large");
    try (InputStream in = new FileInputStream(file)) { return read(in, (int) file.length(), max); }
  }
  /** Exactly length bytes, failing past max or when the stream ends early. */
  public static byte[] read(InputStream in, int length, int max) throws Exception {
    // A negative length, or one above max, is refused before any buffer is allocated; for example,
    // length 5 with max 4 fails here.
    if (length < 0 || length > max) throw new IOException("Request is too large");
    byte[] data = new byte[length];
    // read may return fewer bytes than asked, so the loop advances done until length bytes arrive;
    // a -1 first means the body was shorter, as when 6 bytes are asked of a 5-byte stream.
    for (int done = 0, count; done < length; done += count)
      if ((count = in.read(data, done, length - done)) < 0) throw new IOException("Request ended early");
    return data;
  }

  /** Written beside the file, then renamed over it, so a crash leaves the old or the new file. */
  public static void atomic(File file, byte[] data) throws Exception {
    File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
    // Syncing the descriptor before the rename gets the new bytes onto storage before they replace
    // the old file.
    try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(data); out.getFD().sync(); }
    if (!temporary.renameTo(file)) throw new IOException("Could not replace " + file.getName());
  }
  public static void save(File file, JSONObject state) throws Exception { atomic(file, bytes(state.toString())); }
  public static JSONObject load(File file) throws Exception {
    // A missing file reads as an empty object, which Identity's has("key") check treats as a first
    // run; files over 64 MiB are refused.
    return file.exists() ? new JSONObject(new String(read(file, 64 * 1024 * 1024), StandardCharsets.UTF_8)) : new JSONObject();
  }

  /** Private, link-local and unique-local addresses; loopback only when allowed. */
  public static boolean privateAddress(InetAddress address, boolean loopback) {
    if (address.isLoopbackAddress()) return loopback;
    byte[] b = address.getAddress(); int first = b[0] & 0xff, second = b[1] & 0xff;
    // The IPv4 ranges are 10/8, 172.16/12, 192.168/16 and 169.254/16. For 172.20.x, 20 & 0xf0 is
    // 16, so it passes; for 172.32.x the mask gives 32, so it fails.
    if (b.length == 4) return first == 10 || first == 172 && (second & 0xf0) == 16
        || first == 192 && second == 168 || first == 169 && second == 254;
    // Any other length is treated as IPv6: fc00::/7 matches when the first byte masked with 0xfe
    // is 0xfc, which covers fc and fd, and fe80::/10 matches when the second byte's top two bits
    // are 10, as in fe80::1.
    return (first & 0xfe) == 0xfc || first == 0xfe && (second & 0xc0) == 0x80;
  }
}
