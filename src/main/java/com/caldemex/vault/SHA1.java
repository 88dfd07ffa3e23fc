/*
 * Hashes a password with SHA-256 at construction and hands out the 32-byte digest, either raw or
 * as lowercase hex.
 */
package com.caldemex.vault;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
    
    public byte[] result;
    public String password;

    public SHA1 (String password) throws NoSuchAlgorithmException {
        this.password = password;
        
        MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
        result = mDigest.digest(password.getBytes());
    }

    public String getStringSHA1() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two: byte 0x0a gives
            // 266, then "10a", then "0a".
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        }
         
        return sb.toString(); 
    }
     
    public byte[] getSHA1() {
        return result;
    }
}
