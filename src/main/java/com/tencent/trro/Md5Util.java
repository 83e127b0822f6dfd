/*
 * Both public methods open their stream in try-with-resources, so it is closed on every path, and
 * hand it to md5. Any IOException while opening or reading gives null.
 */
package com.tencent.trro;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of an asset or a file, as lowercase hex; null when it can't be read.
 */
public class Md5Util {

    public static String md5OfAsset(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return md5(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String md5OfFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return md5(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String md5(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            // Without MD5 support it returns null before reading anything.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // Reads in 1024-byte chunks until end of stream, so input of any size is hashed without
        // loading it whole.
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x on a negative byte prints its unsigned value, so -1 becomes "ff". Every byte
            // yields two digits, giving 32 characters in all.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
