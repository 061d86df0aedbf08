/*
 * Runs a report-fetch utility by reflection for voucher generation. query decodes a
 * Base64-serialized Map, creates the class named in CLASSS_PATH, and calls its queryrpt(Map). It
 * then returns the result serialized back to Base64. Failures are rethrown as KDBizException.
 */
package kd.fi.bcm.business.serviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 
 * Description: 报表生成凭证的取数服务类
 *
 */
public class ReportToVoucherServiceHelper {

	/**
	 * The class is loaded by name at call time. It needs a public no-argument constructor and a
	 * public queryrpt(Map) method.
	 */
	private static final String CLASSS_PATH = "kd.fi.bcm.formplugin.report.util.ReportToVoucherUtil";
	
	private static final String METHOD_NAME = "queryrpt";
	
	/**
	 * Description: 反射调用报表取数工具类
	 * 
	 * @param json Base64序列化的参数
	 * @return Base64序列化的结果，参数为空或无结果时返回空串
	 */
	public static String query(String json) {
		// An empty or null json skips all work and returns "". A null result from queryrpt also
		// returns "".
		String returnjson = "";
		if(!StringUtils.isEmpty(json)){
			try {
				Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(json);
				Object result=null;

				Class<?> clazz = Class.forName(CLASSS_PATH);
				Object obj = clazz.newInstance();
				Method method = clazz.getMethod(METHOD_NAME,Map.class);
				result = method.invoke(obj,map);
				returnjson = result == null ? "" : SerializationUtils.serializeToBase64(result);
	
			}catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | RuntimeException e) {
				throw new KDBizException( ThrowableHelper.toString(e));
			} catch (InvocationTargetException e) {
				// A KDBizException thrown inside queryrpt keeps only its message. Any other target
				// exception is passed on as the full text from ThrowableHelper.
				if(e.getTargetException() instanceof KDBizException) {
					throw new KDBizException( e.getTargetException().getMessage());
				}
				throw new KDBizException( ThrowableHelper.toString(e.getTargetException()));
			}
		}

		return returnjson;
	}
	
}
