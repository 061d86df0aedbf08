/*
 * Callback run after stable-state group data is collected; the default handle does nothing, so
 * implementers override it.
 */
package kd.fi.bcm.business.formula.model.value;

import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

public interface ICollectStableResultHandle {

    /**
     * 收完稳定态的集团数据后，执行该回调
     * 注意稳定态单公式不会收其它公式，都需要自己单独计算
     * @param formulaList  稳定态公式集合
     */
    default void handle(List<IFormula> formulaList){

    };
}
