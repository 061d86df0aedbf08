/*
 * Always returns a NormalComboHandle built from the given parameters, so every caller of getHandle
 * gets the same handle type.
 */
package kd.fi.bcm.business.lockdata;

import kd.fi.bcm.business.lockdata.handle.BuildComboParam;
import kd.fi.bcm.business.lockdata.handle.IComboHandle;
import kd.fi.bcm.business.lockdata.handle.NormalComboHandle;

public class ReportLockComboFactory {

    public static IComboHandle getHandle(BuildComboParam buildComboParam) {
        return new NormalComboHandle(buildComboParam);
    }
}
