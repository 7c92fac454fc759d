// Stand-in for the host platform: only what the module calls.
package kd.bos.dataentity.resource;

/** Returns the given text: no translations are installed. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
