/*
 * Contract for building and retrieving scope and combo pairs, each pairing dimension member sets
 * with fixed dimension-to-member combos.
 */
package kd.fi.bcm.business.lockdata.handle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

public interface IComboHandle {
    /**
     * 构建组合方案
     */
    void buildScopeAndCombo();

    /**
     * 获取组合方案
     */
    List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> getScopeAndCombo();
}
