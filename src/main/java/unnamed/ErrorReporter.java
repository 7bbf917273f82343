/*
 * Static-only helper that is never instantiated; report logs under the ErrorReporter tag, which
 * the tests read back through ShadowLog.
 */
package unnamed;

import android.util.Log;

/**
 * Reports an error that AnimeDatabase catches and goes on after: it is written, with its stack
 * trace, to the Android log at error level.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        Log.e("ErrorReporter", error.toString(), error);
    }
}
