/*
 * Produces the MD5 digest of a string's UTF-8 bytes as lowercase hex, returning the UNDEFINED
 * marker and logging a warning if the algorithm or encoding is unavailable.
 */
package com.torrizo.woco.android.footprint.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Hasher {

    private static final String CLASSTAG = "Hasher";

    /**
     * Marker value returned in place of a digest when hashing fails.
     */
    public static String UNDEFINED = "undefined";

    public static String hashString(String message){
        String algorithm = "MD5";
        String encoding = "UTF-8";
        String messageDigest;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // A null message throws a NullPointerException here, which neither catch block
            // handles.
            md.update(message.getBytes(encoding));
            StringBuffer buf = new StringBuffer();
            for (byte aDigest : md.digest()) {
                // Masking with 0xFF stops sign extension: byte -1 becomes "ff" rather than
                // "ffffffff".
                String h = Integer.toHexString(0xFF & aDigest);
                // Left-pads single hex digits, so 0x0a becomes "0a" and the 16-byte digest always
                // yields 32 characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                buf.append(h);
            }
            messageDigest = buf.toString();
            Log.i(CLASSTAG, "Hash: " + messageDigest);

        } catch (NoSuchAlgorithmException e) {
            messageDigest = UNDEFINED;
            Log.w(CLASSTAG, "Couldn't hash message, because algorithm " + algorithm + " doesn't exist");
        } catch (UnsupportedEncodingException e) {
            messageDigest = UNDEFINED;
            Log.w(CLASSTAG, "Couldn't hash message, because encoding " + encoding + " isn't supported.");
        }

        return messageDigest;
    }
}
