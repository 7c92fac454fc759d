// Stand-in for the host platform: only what the module calls.
package kd.fi.bd.util;

public class DebugTraceHelper {
    public static String toString(Object o) {
        return String.valueOf(o);
    }
}
