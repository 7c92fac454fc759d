// Stand-in for the host platform: only what the module calls.
package kd.bos.dataentity.resource;

/** Returns the given text, filled with the arguments when there are any: no translations are installed. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
