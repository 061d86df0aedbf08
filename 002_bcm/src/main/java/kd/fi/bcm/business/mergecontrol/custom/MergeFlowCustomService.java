package kd.fi.bcm.business.mergecontrol.custom;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.model.ResultBox;

/**
 * 合并控制流程自定义处理业务逻辑
 */
public interface MergeFlowCustomService {

	//企业合并提交审核流程自定义处理业务逻辑
	public Map<Long, ResultBox> customSubmitCheckFlow(long modelId, long scenarioId, long fyId, long periodId, Set<Long> orgIds, boolean includeChildren);

	//企业合并反提交审核流程自定义处理业务逻辑
	public Map<Long, ResultBox> customBackCheckFlow(long modelId, long scenarioId, long fyId, long periodId, Set<Long> orgIds, boolean includeChildren);

}
