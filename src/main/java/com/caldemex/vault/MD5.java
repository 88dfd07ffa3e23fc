/*
 * Turns a string into the lowercase hex text of its MD5 digest, 32 characters. If the digest is
 * unavailable, it returns an empty string. The sign-up screen stores this result instead of the
 * typed password.
 */
package com.caldemex.vault;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public String getMD5(String password) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            byte[] result = mDigest.digest(password.getBytes());
            for (int i = 0; i < result.length; i++) {
                // Adding 0x100 and dropping the first digit pads each byte to two hex digits. For
                // example, byte 0x0a gives 0x10a, which becomes "10a" and then "0a".
                sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
            }
        }
        catch (NoSuchAlgorithmException e) {Log.e("MD5", e.getMessage());}

        return sb.toString();
    }
}
