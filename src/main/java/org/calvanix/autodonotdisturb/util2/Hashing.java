/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters, two per byte.
 * If MD5 is unavailable, it logs the error and returns an empty string.
 */
package org.calvanix.autodonotdisturb.util2;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes "ff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(AppReset.TAG, "Error hashing string", e);
        }
        return "";
    }

}
