package kd.fi.bcm.business.util;

import kd.fi.bcm.common.OrgRelaProcessMembPool;

/**
 * 过程工具
 */
public class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * The level of a process: 2 for the processes kept on the parent-child relation of
     * organisations (adjustments and eliminations at a merge node), 1 for the others.
     */
    public static int getLevel(String process) {
        // Only levels 1 and 2 exist.
        return OrgRelaProcessMembPool.isRelaProcess(process) ? 2 : 1;
    }
}
