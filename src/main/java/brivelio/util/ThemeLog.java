/*
 * Static pass-throughs to android.util.Log at debug, warning and error level; ww writes exactly
 * what w writes.
 */
package brivelio.util;

import android.util.Log;

/** The theme code's log, written to android.util.Log. */
public class ThemeLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** A warning. */
    public static void ww(String tag, String msg) {
        Log.w(tag, msg);
    }
}
