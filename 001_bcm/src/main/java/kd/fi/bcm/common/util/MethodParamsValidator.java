/*
 * Checks method arguments against signatures read once from /params/params_config.properties. Each
 * key names a method, and its value lists alternative signatures separated by ";", each a
 * comma-separated list of short type names. The short names resolve to classes through
 * typeAddPackage. The first signature whose types match the arguments exactly decides the returned
 * index.
 */
package kd.fi.bcm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.PropertiesUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang.StringUtils;

public class MethodParamsValidator {
	
	private static final Map<String , List<String[]>> constants = new HashMap<String , List<String[]>>();
	/**
	 * Set only after constants is fully filled, so the double-checked lock lets later calls skip
	 * synchronisation.
	 */
	private static volatile boolean isInit = false;
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true,MethodParamsValidator.class);
	private static final Map<String, String> typeAddPackage = new HashMap<>();
	static{
		typeAddPackage.put("String","java.lang.String");  
		typeAddPackage.put("XDMScopeInfo","kd.fi.bcm.computing.XDMScopeInfo");  
		typeAddPackage.put("Integer","java.lang.Integer");
		typeAddPackage.put("Long","java.lang.Long");
		typeAddPackage.put("BigDecimal","java.math.BigDecimal");
	}

	/**
	 * 检查参数合法性，方法名为key的参数配置在resources下的params_config.properties文件中
	 * @param key 方法名
	 * @param args 参数
	 * @return 返回合法参数索引
	 */
	public static int checkAndReturnParamType(String key , Object[] args) {
        int index = -1;
		if(!isInit) {
		synchronized (constants) {
		if(!isInit) {
			Properties properties = new Properties();
			try (InputStream inputStream = PropertiesUtil.class.getResourceAsStream("/params/params_config.properties")) {
			   properties.load(inputStream);
				for(Map.Entry<Object, Object> entry: properties.entrySet()) {
					String name = (String) entry.getKey();
					String val = (String) entry.getValue();
					List<String[]> types = new LinkedList<String[]>();
					// Empty segments, such as one after a trailing ";", are skipped. Names are not
					// trimmed, so a space beside a comma makes the type unknown.
					for(String type: val.split(";")) {
						if(StringUtils.isNotEmpty(type)) {
							String[] params = type.split(",");
							String[] newParams = Arrays.copyOf(params, params.length);
							types.add(newParams);
						}
					} 
					constants.put(name, types);
				}
			} catch (IOException e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
			isInit = true;
		}
		}
		}
		List<String[]> list = constants.get(key);
		if(list == null) {
			throw new KDBizException("params not config");
		}
		Class<?> src = null;
		int cur = 0;
		// cur counts every signature, including those skipped for a different length, so the
		// result is a zero-based position in the configured list. With "String;String,Long" and
		// args ("a", 1L), it returns 1.
		l:for(String[] strings : list) {
			if(strings.length == args.length) {
				for(int i = 0;i<strings.length ; i++) {
					try {
						String allPath = typeAddPackage.get(strings[i]);
						if (allPath == null) {
							// This exception is not caught by the ClassNotFoundException handler,
							// so it ends the whole check.
							throw new KDBizException("param type not config");
						}
						src = Class.forName(allPath);
						// The exact class must match, so subclass instances and null arguments
						// fail this signature.
						if(args[i] == null || args[i].getClass() != src) {
							break;
						}
						if(i == strings.length-1) {
							index = cur;
							break l;
						}
					} catch (ClassNotFoundException e) {
                        LOG.error(e.getMessage());
					}
				}
			}
			++cur;
		}      
		if(index < 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s 参数定义错误","MethodParamsValidator_0","fi-bcm-common",new Object[0]),key));
		}
		return index;
    }

}
