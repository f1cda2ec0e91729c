// Stand-in for the B4J Encryption library: ciphers, digests and keys on javax.crypto.
package anywheresoftware.b4a.agraham.encryption;

import java.security.*;
import java.security.spec.*;
import javax.crypto.*;
import javax.crypto.spec.*;

public class CipherWrapper {
    String transformation;
    byte[] iv;

    public void Initialize(String transformation) {
        this.transformation = transformation;
    }

    public void setInitialisationVector(byte[] iv) {
        this.iv = iv;
    }

    public byte[] Encrypt(byte[] data, Key key, boolean useIV) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, data, key, useIV);
    }

    public byte[] Decrypt(byte[] data, Key key, boolean useIV) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, data, key, useIV);
    }

    byte[] run(int mode, byte[] data, Key key, boolean useIV) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transformation);
        if (useIV) c.init(mode, key, new IvParameterSpec(iv));
        else c.init(mode, key);
        return c.doFinal(data);
    }

    public static class MessageDigestWrapper {
        public byte[] GetMessageDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
            return MessageDigest.getInstance(algorithm).digest(data);
        }
    }

    public static class KeyPairGeneratorWrapper {
        String algorithm;
        PublicKey publicKey;
        PrivateKey privateKey;

        /**
         * The bit count is ignored here, whereas the Encryption library's KeyPairGenerator is set
         * up with it for generating pairs.
         */
        public void Initialize(String algorithm, int bits) {
            this.algorithm = algorithm;
        }

        public void PublicKeyFromBytes(byte[] x509) throws GeneralSecurityException {
            publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(x509));
        }

        public void PrivateKeyFromBytes(byte[] pkcs8) throws GeneralSecurityException {
            privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }
    }

    public static class KeyGeneratorWrapper {
        String algorithm;
        Key key;

        public void Initialize(String algorithm) {
            this.algorithm = algorithm;
        }

        public void GenerateKey() throws NoSuchAlgorithmException {
            key = KeyGenerator.getInstance(algorithm).generateKey();
        }

        public byte[] KeyToBytes() {
            return key.getEncoded();
        }

        public void KeyFromBytes(byte[] data) {
            key = new SecretKeySpec(data, algorithm);
        }

        public Key getKey() {
            return key;
        }
    }
}
