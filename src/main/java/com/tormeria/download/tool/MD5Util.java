/*
 * Streams the file through an MD5 MessageDigest in 8 KB reads and hex-encodes the 16-byte digest
 * with MD5Utils. The stream is closed in finally even when a read fails, and open or read errors
 * propagate as IOException.
 */
package com.tormeria.download.tool;

import com.sollano.basetools.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * Lower-case hex MD5 of the file's bytes.
     */
    public static String getFileMD5String(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            IOUtil.closeAll(in);
        }
        return MD5Utils.byteArrayToHexString(digest.digest());
    }
}
