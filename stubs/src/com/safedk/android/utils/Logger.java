// Stand-in for SafeDK instrumentation (com.safedk.*), which is injected into builds by its own tool:
// its logger hands on to android.util.Log.
package com.safedk.android.utils;

public final class Logger {
    private Logger() {}

    public static void d(String message) { android.util.Log.d("SafeDK", message); }
}
