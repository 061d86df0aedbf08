/*
 * Standard combo building that allows only the IRpt and RAdj process members in combos and pins
 * the process scope to them.
 */
package kd.fi.bcm.business.lockdata.handle;

import com.google.common.collect.Sets;

import java.util.Set;

public class MergeOrgAndPCHandle extends AbstractComboHandle {

    public MergeOrgAndPCHandle(BuildComboParam param) {
        super(param);
    }

    @Override
    public Set<String> getSpecialProcessNums() {
        // 单体和合并环节
        return Sets.newHashSet("IRpt", "RAdj");
    }
}
