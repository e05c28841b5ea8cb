/*
 * Tests RSATool's key generation and its four encrypt/decrypt directions, both as byte calls and
 * as Base64 String calls. One key pair is generated before any test runs and is shared by all
 * tests, so tests only read it. Each round trip checks that the output of one direction feeds back
 * through the opposite key to the original data. The assertions pin down the block layout: each
 * 245-byte plaintext chunk yields a 256-byte ciphertext block.
 */
package dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSAToolTest {
    private static byte[] publicKey;
    private static byte[] privateKey;

    @BeforeClass
    public static void generateKeys() throws Exception {
        Map<String, byte[]> keyMap = RSATool.getKeyBytesMap();
        publicKey = keyMap.get("publicKey");
        privateKey = keyMap.get("privateKey");
    }

    private static byte[] randomBytes(int length) {
        byte[] data = new byte[length];
        // The generator is seeded with the length, so a given length always yields the same bytes
        // and a failing case can be reproduced.
        new Random(length).nextBytes(data);
        return data;
    }

    @Test
    public void generatesAFreshPairEachCall() throws Exception {
        Map<String, byte[]> other = RSATool.getKeyBytesMap();
        assertEquals(2, other.size());
        assertNotNull(publicKey);
        assertNotNull(privateKey);
        // A second generation must differ from the shared pair, which shows each call makes a new
        // random pair.
        assertFalse(Arrays.equals(publicKey, other.get("publicKey")));
        assertFalse(Arrays.equals(privateKey, other.get("privateKey")));
    }

    @Test
    public void publicKeyEncryptPrivateKeyDecryptOverSeveralBlocks() throws Exception {
        byte[] data = randomBytes(600);
        byte[] encrypted = RSATool.publicKeyEncrypt(publicKey, data);
        // 600 bytes split as 245, 245 and 110, giving three 256-byte blocks.
        assertEquals(3 * 256, encrypted.length);
        assertArrayEquals(data, RSATool.privateKeyDecrypt(privateKey, encrypted));
    }

    @Test
    public void privateKeyEncryptPublicKeyDecrypt() throws Exception {
        byte[] data = randomBytes(100);
        assertArrayEquals(data, RSATool.publicKeyDecrypt(publicKey, RSATool.privateKeyEncrypt(privateKey, data)));
    }

    @Test
    public void base64StringCallsBothWays() throws Exception {
        String pub = Base64.getEncoder().encodeToString(publicKey);
        String pri = Base64.getEncoder().encodeToString(privateKey);
        // Non-ASCII characters check that the String calls keep multi-byte characters intact
        // through both directions.
        String text = "Grüße, 你好 — RSA";
        RSATool tool = new RSATool();
        assertEquals(text, tool.priKeyDecrypt(pri, tool.pubKeyEncrypt(pub, text)));
        assertEquals(text, tool.pubKeyDecrypt(pub, tool.priKeyEncrypt(pri, text)));
    }

    @Test
    public void emptyDataGivesEmptyResult() throws Exception {
        assertEquals(0, RSATool.publicKeyEncrypt(publicKey, new byte[0]).length);
        assertEquals(0, RSATool.privateKeyDecrypt(privateKey, new byte[0]).length);
    }

    @Test
    public void blocksSplitAt245PlaintextBytes() throws Exception {
        assertEquals(256, RSATool.publicKeyEncrypt(publicKey, randomBytes(245)).length);
        byte[] data = randomBytes(246);
        byte[] encrypted = RSATool.publicKeyEncrypt(publicKey, data);
        assertEquals(512, encrypted.length);
        assertArrayEquals(data, RSATool.privateKeyDecrypt(privateKey, encrypted));
    }

    @Test
    public void failuresThrowIllegalStateException() throws Exception {
        byte[] encrypted = RSATool.privateKeyEncrypt(privateKey, randomBytes(300));
        byte[] otherPublicKey = RSATool.getKeyBytesMap().get("publicKey");
        // Public-key decryption checks PKCS#1 type 1 padding, which a wrong key or a cut block fails.
        assertThrows(IllegalStateException.class, () -> RSATool.publicKeyDecrypt(otherPublicKey, encrypted));
        // A 40-byte prefix is not a whole encoded key, so the failure comes from loading the key.
        assertThrows(IllegalStateException.class, () -> RSATool.publicKeyEncrypt(Arrays.copyOf(publicKey, 40), encrypted));
        // Public-key bytes given as a private key must also fail.
        assertThrows(IllegalStateException.class, () -> RSATool.privateKeyDecrypt(publicKey, encrypted));
        // 300 bytes make two 256-byte blocks, so the cut copy holds 511 bytes.
        byte[] cut = Arrays.copyOf(encrypted, encrypted.length - 1);
        assertThrows(IllegalStateException.class, () -> RSATool.publicKeyDecrypt(publicKey, cut));
    }
}
