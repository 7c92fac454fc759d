// Stand-in for the host platform: only what the module calls.
package kd.fi.bd.util;

/** Off unless the setting ict.debugtrace is true. */
public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("ict.debugtrace");
    }
}
