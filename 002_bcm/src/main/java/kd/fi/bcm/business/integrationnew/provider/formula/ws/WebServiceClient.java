/*
 * Calls a remote SOAP web service through Apache Axis, loaded by reflection, to read, calculate or
 * list report data for an integration scheme. Each public method first resolves the scheme's
 * connection settings from the scheme and database-link records. It then passes those settings and
 * its business parameter to one shared invoker. The invoker builds an Axis Call, sets the
 * operation name, endpoint and timeout, and invokes it with two arguments: the login map, then the
 * business data. No fields hold per-call state, so each call is independent.
 */
package kd.fi.bcm.business.integrationnew.provider.formula.ws;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.DesCrypto;

public class WebServiceClient {

    private static final Log log = LogFactory.getLog(WebServiceClient.class);

    /**
     * Axis call timeout in milliseconds: 180000 ms is 3 minutes.
     */
    private static final Integer TIME_OUT = 180000;

    /**
     * Builds a new client on every call; nothing is shared because the class has no instance
     * fields.
     */
    public static WebServiceClient getInstance() {

        return new WebServiceClient();
    }

    /**
     * 调用EAS 读取指定公式的数据
     *
     * @param schemeid
     * @param bizParam
     * @param <T>
     * @return
     * @throws Exception
     */
    public <T> T callGetDynItemData(Long schemeid, Map<String, Object> bizParam) throws Exception {
        // The three connection values are read with toString, so each must be set on the database
        // link record. The login map goes through as one object.
        Map<String, Object> loginParam = getEASLoginParam(schemeid);
        return (T) callMethodForWebService(loginParam.get("http_protocal").toString(), loginParam.get("ip").toString(),
            loginParam.get("port").toString(), loginParam.get("loginParam"), bizParam, "getDynItemData");
    }

    /**
     * 调用 EAS 计算这个公式的数据
     *
     * @param schemeid
     * @param bizParam
     * @param <T>
     * @return
     * @throws Exception
     */
    public <T> T calcFormulaValues(Long schemeid, List<Map<String, Object>> bizParam) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);
        return (T) callMethodForWebService(loginParam.get("http_protocal").toString(), loginParam.get("ip").toString(),
            loginParam.get("port").toString(), loginParam.get("loginParam"), bizParam, "calcFormulaValues");
    }

    /**
     * Follows the same flow as the two methods above, using the operation name getRptDataList. The
     * parameter is sent unchanged as the second SOAP argument, and the cast to T is unchecked.
     */
    public <T> T getRptDataList(Long schemeid, Object param) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);
        return (T) callMethodForWebService(loginParam.get("http_protocal").toString(), loginParam.get("ip").toString(),
            loginParam.get("port").toString(), loginParam.get("loginParam"), param, "getRptDataList");
    }

    /**
     * 调用EAS传入的时候 loginParam 包含了所有需要鉴权和获取数据的信息
     *
     * @param http_protocal
     * @param ip
     * @param port
     * @param loginParam 登录信息
     * @param bizParam 业务参数
     * @param methodName 方法名
     * @return
     * @throws Exception
     */
    private Object callMethodForWebService(String http_protocal, String ip, String port, Object loginParam, Object bizParam,
        String methodName) throws Exception {
        // Axis is reached only by class name at runtime, so if it is absent from the classpath the
        // ClassNotFoundException reaches the caller.
        Class<?> clazzService = Class.forName("org.apache.axis.client.Service");
        Class<?> clazz = Class.forName("org.apache.axis.client.Call");
        Object axisService = clazzService.newInstance();
        // Uses the Call(Service) constructor, binding the new Call to the Service created just
        // above.
        Object obj = clazz.getConstructor(clazzService).newInstance(axisService);
        Method setOperationName = clazz.getMethod("setOperationName", QName.class);
        // Only the local part of the operation name changes per call; the namespace is fixed.
        setOperationName.invoke(obj, new QName("http://webservice.rptintegration.gr.fi.eas.kingdee.com", methodName));
        Method setTargetEndpointAddress = clazz.getMethod("setTargetEndpointAddress", String.class);
        log.info("setTargetEndpointAddress:" + http_protocal + ":" + ip + ":" + port);
        // The endpoint URL is the protocol, "://", ip, ":", port, followed by the fixed service
        // path.
        setTargetEndpointAddress.invoke(obj,
            http_protocal + "://" + ip + ":" + port + "/ormrpc/services/RptIntegrationWebServiceFacade");
        // The lookup uses Integer.class, so the boxed TIME_OUT matches the parameter type.
        Method setTimeout = clazz.getMethod("setTimeout", Integer.class);
        setTimeout.invoke(obj, TIME_OUT);
        Method invoke = clazz.getMethod("invoke", Object[].class);
        // Typed as Object so that Method.invoke receives the array as the single Object[] argument
        // of Call.invoke, instead of spreading its two elements as separate varargs.
        Object param = new Object[] {loginParam, bizParam};
        Object result = invoke.invoke(obj, param);
        return result;
    }

    /**
     * The scheme's source system selects the database link. If either query returns nothing, a
     * NullPointerException follows; an unset icid value only omits the language entry.
     */
    private Map<String, Object> getEASLoginParam(Long schemeid) throws Exception {
        Map<String, Object> param = new HashMap<>();
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "isscheme",
            new QFilter[] {new QFilter("id", QCP.equals, schemeid)});
        DynamicObject database =
            QueryServiceHelper.queryOne("isc_database_link",
                "http_protocal,server_ip,server_port,icid,data_center,user,newpwd",
                new QFilter[] {new QFilter("source_system", QCP.equals, scheme.get("isscheme"))});
        Map<String, String> loginParam = new HashMap<>();
        loginParam.put("username", database.getString("user"));
        // The password sent is the DesCrypto result of the user name and the stored newpwd value,
        // not the stored value itself.
        loginParam.put("password", new DesCrypto().encrypt(database.getString("user"), database.getString("newpwd")));
        loginParam.put("dcname", database.getString("data_center"));
        // The language entry is added only when icid has non-blank text; null or whitespace leaves
        // the key out of the login map.
        if (database.getString("icid") != null && StringUtils.isNotEmpty(database.getString("icid").trim())) {
            loginParam.put("language", database.getString("icid"));
        }
        param.put("ip", database.getString("server_ip"));
        param.put("port", database.getString("server_port"));
        param.put("http_protocal", database.getString("http_protocal"));
        // The nested map becomes the first SOAP argument. The ip, port and protocol entries are
        // used only to build the endpoint.
        param.put("loginParam", loginParam);
        return param;
    }
}
