// Stand-in for the host platform: only what the module calls.
package kd.fi.bd.service.balance;

public class AppHelper {
    public static String getSystemProperty(String key, String def) {
        return System.getProperty(key, def);
    }
}
