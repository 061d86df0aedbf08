// Stand-in for the host platform's application log service: the records are kept in this process
// in the order written (getLogs) and written to the log at info level.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceImpl implements ILogService {

    private static final Log LOG = LogFactory.getLog(LogServiceImpl.class);
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addLog(AppLogInfo log) {
        LOGS.add(log);
        LOG.info("app log: " + log);
    }

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        logs.forEach(this::addLog);
    }

    /** The records written so far. */
    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    public static void clear() {
        LOGS.clear();
    }
}
