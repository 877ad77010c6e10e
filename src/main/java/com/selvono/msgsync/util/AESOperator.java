/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, and carries the ciphertext
 * as Base64 text. Both directions use the same fixed key and IV constants, so output from encrypt
 * decodes again through decrypt. Each call builds its own Cipher through the private helper, so no
 * cipher object is shared between calls.
 */
package com.selvono.msgsync.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * "AEM" 模式下请求/响应体的加解密: AES/CBC/PKCS5Padding, 密文为 Base64 文本。
 * 客户端和服务端使用同一个密钥和向量。
 */
public class AESOperator {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "xS1mple#Msg$ync7".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "AEM-iv-0f3c9b2e4".getBytes(StandardCharsets.UTF_8);

    /**
     * A new Cipher is created and initialised on every call; mode selects encryption or decryption
     * with the same key and IV.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    /** 明文 → Base64 密文 */
    public static String encrypt(String sSrc) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(sSrc.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 output on a single line with no inserted line breaks.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /** Base64 密文 → 明文; 不是本密钥加密的文本会抛出异常 */
    public static String decrypt(String sSrc) throws Exception {
        // trim removes surrounding whitespace, such as a trailing newline, before decoding. Text
        // made with another key, or corrupted text, normally fails the padding check in doFinal
        // and throws.
        byte[] encrypted = Base64.decode(sSrc.trim(), Base64.DEFAULT);
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
