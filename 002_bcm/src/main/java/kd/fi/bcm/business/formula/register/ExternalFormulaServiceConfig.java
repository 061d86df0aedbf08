package kd.fi.bcm.business.formula.register;

/**
 * The service that calculates the formulas of one registration: cloud, app, service name, the
 * method for one formula and the method for a batch, and the class path when the service is called
 * by class.
 */
public class ExternalFormulaServiceConfig {

    /**
     * A plain holder: nothing is checked, so any of these fields may be null.
     */
    private String cloudId;
    private String appId;
    private String service;
    private String method;
    /**
     * Calls one batch of formulas at once, as opposed to method, which calls one formula.
     */
    private String batchMethod;
    private String clazzPath;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getBatchMethod() {
        return batchMethod;
    }

    public void setBatchMethod(String batchMethod) {
        this.batchMethod = batchMethod;
    }

    public String getClazzPath() {
        return clazzPath;
    }

    public void setClazzPath(String clazzPath) {
        this.clazzPath = clazzPath;
    }
}
