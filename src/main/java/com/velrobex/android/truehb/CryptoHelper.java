/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 strings. The constructor reads the key text from a string resource. The
 * string methods turn that text into 16 bytes and pass those bytes as both key and IV to the
 * byte-level methods. Because key and IV never change, equal plaintexts always give equal
 * ciphertexts, which lets callers match encrypted values by plain equality.
 */
package com.velrobex.android.truehb;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    /**
     * Raw key text from resources, converted to bytes again on each encrypt or decrypt call.
     */
    private String key;

    public CryptoHelper(Context context) {
        key = context.getString(R.string.key);
    }

    // Pads or truncates the UTF-8 bytes of the key to 16 bytes.
    private byte[] toKeyBytes(String s) throws UnsupportedEncodingException {
        // The array is zero-filled, so a 3-byte key gives those 3 bytes followed by 13 zeros, and
        // a 20-byte key keeps only its first 16. That always yields 16 bytes, the AES-128 key size
        // and the CBC IV size.
        byte[] bytes = new byte[16];
        byte[] b = s.getBytes("UTF-8");
        System.arraycopy(b, 0, bytes, 0, Math.min(b.length, 16));
        return bytes;
    }

    public String decrypt(String input) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Malformed Base64 makes decode throw. A wrong key or damaged ciphertext normally surfaces
        // later as BadPaddingException from doFinal.
        byte[] cipherbytes = Base64.decode(input, Base64.DEFAULT);
        byte[] keyBytes = toKeyBytes(key);
        byte[] clearBytes = decryptBytes(cipherbytes, keyBytes, keyBytes);
        return new String(clearBytes, "UTF-8");
    }

    public byte[] decryptBytes(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public String encrypt(String input) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] clearBytes = input.getBytes("UTF-8");
        byte[] keyBytes = toKeyBytes(key);
        byte[] cipherbytes = encryptBytes(clearBytes, keyBytes, keyBytes);
        // DEFAULT wraps long output and adds a trailing newline, so stored values contain those
        // characters too. Matching still works because encrypt always produces identical output
        // for identical input.
        return Base64.encodeToString(cipherbytes, Base64.DEFAULT);
    }

    public byte[] encryptBytes(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
