/*
 * Contract for keys that identify a formula's operand values in a cache: implementations define
 * equals and hashCode and build a key of type T from the gl-to-BCM dimension maps, member multimap
 * and parameter table.
 */
package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.Map;

import kd.fi.bcm.business.formula.model.IFormula;

public interface IPackKey<T> {


    boolean equals(Object formula);


    int hashCode();

    /**
     * 根据计算元素操作数获取缓存key，主要是用单公式缓存
     * 集团维 ：BCM维 --》 集团维BCM维 取值
     * @param glDimToBcmDim
     * @param glDimBcmMem2GlMems
     * @param param2BcmDim
     */
    T getKey(IFormula formula, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems, Table<String, String, String> param2BcmDim);
}
