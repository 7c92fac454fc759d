// Stand-in for the host platform's service dispatcher: it plays the caller of the module and nothing more.
package kd.bos.runner;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.util.JSONUtils;
import kd.fi.ict.mservice.ServiceFactory;

/**
 * Usage: Runner [--data script.sql]... serviceName methodName [arg...]
 * Each arg is JSON text or @file. The database is the setting ict.db.url (default: in memory).
 */
public class Runner {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        int i = 0;
        while (i + 1 < args.length && args[i].equals("--data")) {
            DB.runScript(args[i + 1]);
            i += 2;
        }
        System.out.println(call(args[i], args[i + 1], Arrays.copyOfRange(args, i + 2, args.length)));
    }

    /** Calls the method of the named service by name and argument count; returns the printed result. */
    private static String call(String serviceName, String methodName, String... args) throws Exception {
        Object service = ServiceFactory.getService(serviceName);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int k = 0; k < args.length; k++) {
                    values[k] = convert(text(args[k]), m.getParameterTypes()[k], service);
                }
                Object result = m.invoke(service, values);
                return result == null || result instanceof String ? String.valueOf(result) : JSONUtils.toString(result);
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments");
    }

    private static String text(String arg) throws Exception {
        return arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.UTF_8) : arg;
    }

    private static Object convert(String json, Class<?> type, Object service) throws Exception {
        if (type == String.class) {
            return json;
        }
        if (service instanceof EventualConsistencyService && type == Object.class) {
            Object value = MAPPER.readValue(json, Object.class);
            if (!(value instanceof Map)) {
                return value;
            }
            CommonParam param = new CommonParam();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                param.put((String) e.getKey(), arrays(e.getValue()));
            }
            return param;
        }
        return MAPPER.readValue(json, type);
    }

    /** A JSON array inside a list becomes Object[]. */
    private static Object arrays(Object value) {
        if (!(value instanceof List)) {
            return value;
        }
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) value) {
            list.add(o instanceof List ? ((List<?>) o).toArray() : o);
        }
        return list;
    }
}
