// Stand-in for the host platform: only what the module calls.
package kd.bos.kdtx.common;

import java.util.HashMap;

/** The parameters the platform hands to an eventual-consistency service. */
public class CommonParam extends HashMap<String, Object> {
    public Object get(String key) {
        return super.get(key);
    }
}
