import java.util.Base64;
import java.util.Map;

import dj.RSATool;

/**
 * A caller of the library: encrypts the text given on the command line both ways and decrypts it back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Uses a fixed text when no argument is given.
        String text = args.length > 0 ? args[0] : "Hello, RSA";
        // Each call makes a new pair and nothing is saved, so ciphertext only decrypts within this
        // run.
        Map<String, byte[]> keyMap = RSATool.getKeyBytesMap();
        // Keys are stored as Base64 text, the form the String calls take.
        String publicKey = Base64.getEncoder().encodeToString(keyMap.get("publicKey"));
        String privateKey = Base64.getEncoder().encodeToString(keyMap.get("privateKey"));
        RSATool tool = new RSATool();

        String encrypted = tool.pubKeyEncrypt(publicKey, text);
        System.out.println("public-key ciphertext:  " + encrypted);
        System.out.println("private-key decrypted:  " + tool.priKeyDecrypt(privateKey, encrypted));

        // Reverse direction: ciphertext made with the private key opens with the public key.
        encrypted = tool.priKeyEncrypt(privateKey, text);
        System.out.println("private-key ciphertext: " + encrypted);
        System.out.println("public-key decrypted:   " + tool.pubKeyDecrypt(publicKey, encrypted));
    }
}
