/*
 * Encrypts and decrypts strings with a key derived from a pass phrase by password-based
 * encryption. Both directions build their cipher through one helper, so they share the salt,
 * iteration count and algorithm, and the ciphertext travels as Base64 text.
 */
package com.dorvotro.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SimpleCrypto {
    /**
     * Derives the key and sets the cipher's parameters from the same salt and iteration count, so
     * a string can only be decrypted with the phrase it was encrypted with.
     */
    private static Cipher getCipher(String passPhrase, int mode) throws Exception {

        byte[] salt = "SALTSALT".getBytes();

        int iterationCount = 16;

        PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(mode, key, paramSpec);

        return cipher;
    }

    public static String encrypt(String passPhrase, String encryptStr) throws Exception {
        Cipher cipher = getCipher(passPhrase, Cipher.ENCRYPT_MODE);
        byte[] encryptedStr = cipher.doFinal(encryptStr.getBytes("UTF8"));
        // Base64.DEFAULT inserts line breaks into longer output, and decrypt decodes with the same
        // flag.
        return new String(Base64.encode(encryptedStr, Base64.DEFAULT));
    }

    /**
     * Expects the Base64 text that encrypt produced with the same pass phrase, and reads the plain
     * bytes back as UTF-8 to match encrypt.
     */
    public static String decrypt(String passPhrase, String encryptedStr) throws Exception {
        Cipher cipher = getCipher(passPhrase, Cipher.DECRYPT_MODE);
        byte[] decryptedStr = cipher.doFinal(Base64.decode(encryptedStr, Base64.DEFAULT));
        return new String(decryptedStr, "UTF8");
    }
}
