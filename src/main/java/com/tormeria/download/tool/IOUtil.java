/*
 * Closes each non-null Closeable in turn, printing and swallowing any failure so one bad close
 * does not stop the rest; a null array is ignored.
 */
package com.tormeria.download.tool;

import java.io.Closeable;

public class IOUtil {
    /**
     * Closes each non-null argument, ignoring failures.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
