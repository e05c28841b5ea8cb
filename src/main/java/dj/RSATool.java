/*
 * Generates 2048-bit RSA key pairs and encrypts or decrypts data of any length by splitting it
 * into blocks that each fit one RSA operation. The byte-array methods first rebuild a key from its
 * encoded bytes, then hand it to encrypt or decrypt, which run each block through doRSA and join
 * the results. The String methods wrap these, Base64-decoding keys and ciphertext, turning text
 * into UTF-8 bytes and Base64-encoding the ciphertext they return. Keys from getKeyBytesMap can be
 * passed straight to the byte-array methods. There is no shared mutable state, because every call
 * builds its own KeyFactory and Cipher.
 */
package dj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSATool {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * PKCS#1 v1.5 padding takes at least 11 bytes of each block, so plaintext per block is the
     * modulus size minus this.
     */
    private static final int PKCS1_PADDING_OVERHEAD = 11;
    private static final int KEY_LENGTH = 2048;
    private static final String PUBLIC_KEY = "publicKey";
    private static final String PRIVATE_KEY = "privateKey";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        // The key length set here also drives the block-size fallback in keySizeInBytes.
        keyPairGen.initialize(KEY_LENGTH);
        return keyPairGen.generateKeyPair();
    }

    /**
     * 生成一组公私钥，以字节码的形式表现
     */
    public static Map<String, byte[]> getKeyBytesMap() throws NoSuchAlgorithmException {
        KeyPair keyPair = generateKeyPair();

        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        Map<String, byte[]> keyMap = new HashMap<String, byte[]>(2);
        // getEncoded gives X.509 bytes for the public key and PKCS#8 bytes for the private key,
        // which are the formats restorePublicKey and restorePrivateKey parse.
        keyMap.put(PUBLIC_KEY, publicKey.getEncoded());
        keyMap.put(PRIVATE_KEY, privateKey.getEncoded());
        return keyMap;
    }

    /* 还原公钥 */
    private static PublicKey restorePublicKey(byte[] keyBytes) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Checked exceptions become unchecked, so malformed key bytes surface as
            // IllegalStateException rather than in the public signatures.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /* 还原私钥 */
    private static PrivateKey restorePrivateKey(byte[] keyBytes) {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /* 按指定模式对一段字节做一次 RSA 运算 */
    private static byte[] doRSA(Key key, int opmode, byte[] input, int inputOffset, int length) {
        try {
            // A new Cipher per block means no cipher state carries over between blocks.
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(opmode, key);
            return cipher.doFinal(input, inputOffset, length);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
                 | BadPaddingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /* 密钥模数的字节数 */
    private static int keySizeInBytes(Key key) {
        if (key instanceof RSAKey) {
            // Rounds the modulus bit length up to whole bytes, e.g. (2048 + 7) / 8 = 256.
            return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        }
        // Keys that are not RSAKey instances are assumed to match the generated key length, giving
        // 2048 / 8 = 256 bytes.
        return KEY_LENGTH / 8;
    }

    /* 分块加密，每块最多为密钥字节数减 11 字节 */
    private static byte[] encrypt(Key key, byte[] data) throws IOException {
        // With a 2048-bit key this is 256 - 11 = 245 bytes of plaintext per block.
        final int MAX_ENCRYPT_BLOCK = keySizeInBytes(key) - PKCS1_PADDING_OVERHEAD;
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        int inputLen = data.length;
        int offSet = 0, i = 0;
        byte[] tmp;
        // Empty data skips the loop and returns an empty array. For 500 bytes the blocks are 245,
        // 245 and 10, each producing 256 bytes of ciphertext, so 768 bytes in all.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                tmp = doRSA(key, Cipher.ENCRYPT_MODE, data, offSet, MAX_ENCRYPT_BLOCK);
            } else {
                tmp = doRSA(key, Cipher.ENCRYPT_MODE, data, offSet, inputLen - offSet);
            }
            out.write(tmp, 0, tmp.length);
            i += 1;
            // The offset is recomputed from the block count, so it always lands on a multiple of
            // the block size.
            offSet = i * MAX_ENCRYPT_BLOCK;
        }

        byte[] encryptedData = out.toByteArray();
        // ByteArrayOutputStream.close declares IOException, which is why encrypt and decrypt
        // declare it.
        out.close();
        return encryptedData;
    }

    /* 分块解密，每块最多为密钥字节数 */
    private static byte[] decrypt(Key key, byte[] encryptedData) throws IOException {
        // Each ciphertext block is exactly the modulus length, so output from encrypt with the
        // matching key splits evenly here, e.g. 768 bytes into three 256-byte blocks.
        final int MAX_DECRYPT_BLOCK = keySizeInBytes(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        int inputLen = encryptedData.length;
        int offSet = 0, i = 0;
        byte[] tmp;
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                tmp = doRSA(key, Cipher.DECRYPT_MODE, encryptedData, offSet, MAX_DECRYPT_BLOCK);
            } else {
                // A ciphertext whose length is not a multiple of the block size leaves a short
                // trailing piece, and doRSA is given that piece as it is.
                tmp = doRSA(key, Cipher.DECRYPT_MODE, encryptedData, offSet, inputLen - offSet);
            }
            out.write(tmp, 0, tmp.length);
            i += 1;
            offSet = i * MAX_DECRYPT_BLOCK;
        }

        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    /**
     * 用公钥加密
     */
    public static byte[] publicKeyEncrypt(byte[] publicKey, byte[] data) throws IOException {
        return encrypt(restorePublicKey(publicKey), data);
    }

    /**
     * 用公钥解密
     */
    public static byte[] publicKeyDecrypt(byte[] publicKey, byte[] encryptedData) throws IOException {
        return decrypt(restorePublicKey(publicKey), encryptedData);
    }

    /**
     * 用私钥加密
     */
    public static byte[] privateKeyEncrypt(byte[] privateKey, byte[] data) throws IOException {
        // Pairs with publicKeyDecrypt: data encrypted with the private key is recovered with the
        // matching public key.
        return encrypt(restorePrivateKey(privateKey), data);
    }

    /**
     * 用私钥解密
     */
    public static byte[] privateKeyDecrypt(byte[] privateKey, byte[] encryptedData) throws IOException {
        return decrypt(restorePrivateKey(privateKey), encryptedData);
    }

    private static String bytes2String(byte[] bytes) {
        return new String(bytes, UTF8);
    }

    private static byte[] string2Bytes(String str) {
        return str.getBytes(UTF8);
    }

    /**
     * 公钥加密， 先把公钥字符串进行 Base64 解码再调用 publicKeyEncrypt
     */
    public String pubKeyEncrypt(String publicKey, String data) throws IOException {
        // The key string must be Base64 text of the X.509 bytes. The result is Base64 text, so it
        // can be passed back as encryptedData to pubKeyDecrypt or priKeyDecrypt.
        byte[] encrypted = publicKeyEncrypt(Base64.getDecoder().decode(string2Bytes(publicKey)), string2Bytes(data));
        return bytes2String(Base64.getEncoder().encode(encrypted));
    }

    /**
     * 私钥加密， 先把私钥字符串进行 Base64 解码再调用 privateKeyEncrypt
     */
    public String priKeyEncrypt(String privateKey, String data) throws IOException {
        // The key string must be Base64 text of the PKCS#8 bytes from getKeyBytesMap.
        byte[] encrypted = privateKeyEncrypt(Base64.getDecoder().decode(string2Bytes(privateKey)), string2Bytes(data));
        return bytes2String(Base64.getEncoder().encode(encrypted));
    }

    /**
     * 用公钥解密
     */
    public String pubKeyDecrypt(String publicKey, String encryptedData) throws IOException {
        byte[] data = publicKeyDecrypt(Base64.getDecoder().decode(string2Bytes(publicKey)),
                Base64.getDecoder().decode(string2Bytes(encryptedData)));
        // The decrypted bytes are read as UTF-8, which matches plaintext that was encrypted by the
        // String methods above.
        return bytes2String(data);
    }

    /**
     * 用私钥解密
     */
    public String priKeyDecrypt(String privateKey, String encryptedData) throws IOException {
        // Both the key and the ciphertext are Base64-decoded before decryption, so the ciphertext
        // must be the Base64 form that pubKeyEncrypt returns.
        byte[] data = privateKeyDecrypt(Base64.getDecoder().decode(string2Bytes(privateKey)),
                Base64.getDecoder().decode(string2Bytes(encryptedData)));
        return bytes2String(data);
    }

}
