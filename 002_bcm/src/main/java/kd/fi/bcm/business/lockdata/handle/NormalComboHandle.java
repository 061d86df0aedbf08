/*
 * Standard combo building that allows only the IRpt process member in combos and pins the process
 * scope to it.
 */
package kd.fi.bcm.business.lockdata.handle;

import com.google.common.collect.Sets;

import java.util.Set;

public class NormalComboHandle extends AbstractComboHandle {

    public NormalComboHandle(BuildComboParam param) {
        super(param);
    }

    @Override
    public Set<String> getSpecialProcessNums() {
        // 单体
        return Sets.newHashSet("IRpt");
    }


}
