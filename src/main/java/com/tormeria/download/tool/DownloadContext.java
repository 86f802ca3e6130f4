package com.tormeria.download.tool;

import android.content.Context;

/**
 * The application context the download database and tools use; the application sets it at start.
 */
public class DownloadContext {
    public static Context context;
}
