package com.dorrarex.components.updater;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * RSA helpers for the update request. The key file holds one key a line: its number, a space and
 * the Base64 of the public key in X.509 form.
 */
public final class OpenSslUtils {

    private OpenSslUtils() {
    }

    /**
     * A public key of the key file with its number.
     */
    public static class Key {
        private final byte[] key;
        private final int number;

        Key(byte[] key, int number) {
            this.key = key;
            this.number = number;
        }

        public byte[] getKey() {
            return key;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * Reads the keys of the key file.
     * @param handle handle of the caller's service instance
     * @param path key file
     * @throws IOException when the file cannot be read or a line is malformed
     */
    public static Key[] loadKeysFromFile(int handle, String path) throws IOException {
        List<Key> keys = new ArrayList<Key>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    keys.add(new Key(Base64.decode(parts[1], Base64.DEFAULT), Integer.parseInt(parts[0])));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        return keys.toArray(new Key[keys.size()]);
    }

    public static PublicKey convertKey(byte[] key) throws IOException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static byte[] rsaPublicEncrypt(PublicKey key, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
