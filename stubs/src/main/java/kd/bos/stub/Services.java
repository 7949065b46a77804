// Stand-in for the platform: the registry of other applications' services reached by DispatchServiceHelper.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Services {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<String, Function<Object[], Object>>();

    public static synchronized void register(String cloud, String app, String service, String method,
        Function<Object[], Object> fn) {
        // An in-process map stands in for the platform's dispatch of calls to other applications.
        SERVICES.put(cloud + "/" + app + "/" + service + "." + method, fn);
    }

    /** Internal: the registered service, or null. */
    public static synchronized Function<Object[], Object> find(String cloud, String app, String service, String method) {
        return SERVICES.get(cloud + "/" + app + "/" + service + "." + method);
    }
}
