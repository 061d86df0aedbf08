// Stand-in for the host platform's application log service (implementation: LogServiceImpl).
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

    void addLog(AppLogInfo log);

    void addBatchLog(List<AppLogInfo> logs);
}
