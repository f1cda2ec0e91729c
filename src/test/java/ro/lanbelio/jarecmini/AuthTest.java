/*
 * Plays the client side of the handshake: it sends an RSA public key, decrypts the 64-byte answer
 * with raw RSA, uses the answer's last 16 bytes as an AES key and sends the secret under AES-CBC
 * with a zero IV. The right secret must get an empty reply and a working bridge. A wrong secret
 * must get FAIL and a closed connection.
 */
package ro.lanbelio.jarecmini;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.security.*;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class AuthTest {
    /** Sends an RSA key, takes the AES key from the answer and sends the secret under it; returns the reply. */
    static byte[] authenticate(Harness.Client client, String secret) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 512 bits make the answer one 64-byte RSA block.
        kpg.initialize(512);
        KeyPair pair = kpg.generateKeyPair();
        client.send(pair.getPublic().getEncoded());
        byte[] block = client.receive();
        assertEquals(64, block.length);
        // Without padding removal the whole block comes back, so the key is read from its end.
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] plain = rsa.doFinal(block);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(plain, plain.length - 16, plain.length), "AES"),
                new IvParameterSpec(new byte[16]));
        client.send(aes.doFinal(secret.getBytes("UTF-8")));
        return client.receive();
    }

    @Test
    public void rightSecretOpensTheBridgeAndWrongSecretIsDropped() throws Exception {
        File dir = Harness.newDir();
        int port = Harness.freePort();
        try (Harness.Radio radio = new Harness.Radio(dir);
             Harness.Program p = Harness.serve(dir, port, "bUseAuthentication=true", "sHSecret=" + Harness.sha1Hex("s3cret"))) {
            try (Harness.Client client = new Harness.Client(port)) {
                // Sent before authentication; the first message the client gets must still be the
                // 64-byte key block.
                radio.write("before".getBytes());
                Thread.sleep(300);
                assertEquals(0, authenticate(client, "s3cret").length);
                p.waitFor("Authenticated");
                Harness.assertBridges(radio, client);
            }
            try (Harness.Client client = new Harness.Client(port)) {
                assertEquals("FAIL\n", new String(authenticate(client, "wrong")));
                assertThrows(EOFException.class, client::receive);
            }
            try (Harness.Client client = new Harness.Client(port)) {
                // A third client sending only a key still gets an answer, so the server accepted
                // it after the dropped one.
                client.send(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
                assertNotNull(client.receive());
            }
        }
    }
}
