/*
 * Builds a new list of every MergeFlowCustomService implementation that java.util.ServiceLoader
 * finds through the thread context class loader, skipping nulls; the list is empty when none are
 * registered.
 */
package kd.fi.bcm.business.mergecontrol.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class MergeCustomServiceHelper {

	/**
	* <p>
	* 查找合并流程自定义处理业务逻辑
	* </p>
	*/
	public static List<MergeFlowCustomService> findCustomService() {
		List<MergeFlowCustomService> customServiceList = new ArrayList<>(10);
		ServiceLoader<MergeFlowCustomService> serviceLoader = ServiceLoader.load(MergeFlowCustomService.class);
		for (MergeFlowCustomService mergeFlowCustomService : serviceLoader) {
			  if (mergeFlowCustomService != null) {
				  customServiceList.add(mergeFlowCustomService);
			  }
		}
		return customServiceList;
	}
	
}
