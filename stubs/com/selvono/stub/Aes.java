/*
 * Stand-in server's side of the "AEM" body encryption (protocol §2.4): AES/CBC/PKCS5Padding with
 * the key and IV the app shares, Base64 text on the wire. Written apart from the app's AESOperator
 * so that a test checks one side against the other.
 */
package com.selvono.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes {

    private static final byte[] KEY = "xS1mple#Msg$ync7".getBytes(UTF_8);
    private static final byte[] IV = "AEM-iv-0f3c9b2e4".getBytes(UTF_8);

    private Aes() {
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    public static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF_8)));
    }

    public static String decrypt(String base64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(base64.trim())), UTF_8);
    }
}
