package com.tencent.bugly;

import android.content.Context;

/**
 * Stand-in for the Bugly crash-report and upgrade service SDK, whose classes do not pass the
 * JVM's bytecode verifier. It takes the app's init call and reports nothing: there is no crash
 * or upgrade service here.
 */
public class Bugly {
    public static void init(Context context, String appId, boolean isDebug) {
    }
}
