// Stand-in for the platform: calls a service of another application (registered in kd.bos.stub.Services).
package kd.bos.servicehelper;

import java.util.function.Function;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Services;

public class DispatchServiceHelper {
    static {
        // Services come from a local table filled here, unlike the platform's remote call.
        kd.bos.stub.AppServices.init();
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        Function<Object[], Object> fn = Services.find(cloudId, appId, serviceName, methodName);
        if (fn == null) {
            throw new KDBizException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        return (T) fn.apply(params == null ? new Object[0] : params);
    }
}
