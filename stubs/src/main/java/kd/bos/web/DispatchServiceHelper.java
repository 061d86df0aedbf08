// Stand-in for the host platform's web-side service dispatch: calls the service of the app through
// the platform's dispatch (kd.bos.servicehelper.DispatchServiceHelper).
package kd.bos.web;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName, args);
    }
}
