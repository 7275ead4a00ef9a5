// Stand-in for the CrashLog remote logger (not served by any registry): log lines go to Android's
// log.
package com.crashlog.remote;

import android.util.Log;

public final class CrashLog {

    private CrashLog() {
    }

    public static void log(String message) {
        Log.i("CrashLog", message);
    }
}
