/*
 * Callback that receives an adjustment model together with the list of its entry models.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * 具有两个DynamicModel<br>
 * 第一层模型和第二层模型
 *
 */
public interface AdjDynamicModelConsumer {

	void accept(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustEntrys);

}
