package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * Keeps the merge progress records this JVM is running; if the JVM stops before a run ends, the
 * records are marked as terminated so they do not stay "processing".
 */
public class JVMShutdownHook {

    private static final Log log = LogFactory.getLog(JVMShutdownHook.class);

    /**
     * This is a concurrent set, because runs add and remove ids from their own threads while the
     * hook may read it.
     */
    private static final Set<Long> monitored = ConcurrentHashMap.newKeySet();

    static {
        // The hook is registered once, when the class is first used, and runs in its own thread at
        // shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(JVMShutdownHook::terminateMonitored, "bcm_merge_shutdown"));
    }

    private JVMShutdownHook() {
    }

    public static void monitorProgress(long progressId) {
        // Id 0 has no progress record and is never monitored.
        if (progressId != 0L) {
            monitored.add(progressId);
        }
    }

    public static void removeMonitorProgress(long progressId) {
        monitored.remove(progressId);
    }

    private static void terminateMonitored() {
        if (monitored.isEmpty()) {
            return;
        }
        // The hook works on a copy of the ids. They are removed only after the update succeeded,
        // so on a failure they are logged and stay in the set.
        List<Long> ids = new ArrayList<>(monitored);
        try {
            MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMINATION.getCode(), ids);
            monitored.removeAll(ids);
        } catch (Exception e) {
            log.error("--bcm-- mark merge progress terminated on shutdown failed: " + ids, e);
        }
    }
}
