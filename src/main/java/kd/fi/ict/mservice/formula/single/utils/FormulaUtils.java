package kd.fi.ict.mservice.formula.single.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the per-formula result entries of the single formula fetches. Each call replaces any earlier
 * entry of the same key.
 */
public class FormulaUtils {

    private FormulaUtils() {
    }

    /**
     * 公式取数失败：{"v":null,"success":false,"failmsg":msg}
     */
    public static void failResult(Map<String, Map<String, Object>> resultMap, String fKey, String msg) {
        resultMap.put(fKey, buildResult(null, false, msg));
    }

    /**
     * 公式取数成功：{"v":amount,"success":true,"failmsg":null}
     */
    public static void successResult(Map<String, Map<String, Object>> resultMap, String fKey, BigDecimal amount) {
        resultMap.put(fKey, buildResult(amount, true, null));
    }

    private static Map<String, Object> buildResult(Object value, boolean success, String failMsg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("v", value);
        result.put("success", success);
        result.put("failmsg", failMsg);
        return result;
    }
}
