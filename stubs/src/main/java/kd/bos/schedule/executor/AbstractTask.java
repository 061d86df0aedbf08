// Stand-in for the platform's base of a task a job runs: the task reports its progress and may be
// asked to stop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    private static final Log log = LogFactory.getLog(AbstractTask.class);

    private volatile boolean stopRequested = false;
    private volatile int progress = 0;
    private volatile String progressDesc;
    private volatile Map<String, Object> customData;

    private final MessageHandler messageHandler = message -> {
        if ("stop".equalsIgnoreCase(message)) {
            stopRequested = true;
        }
    };

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Takes the control messages of the job. */
    public MessageHandler getMessageHandle() {
        return messageHandler;
    }

    /** Records the progress (0..100) of the task with a description. */
    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        this.progress = Math.max(0, Math.min(100, percent));
        this.progressDesc = desc;
        log.info(String.format("task %s progress %d%% %s", getClass().getSimpleName(), this.progress, desc == null ? "" : desc));
    }

    /** Records the result data the task reports back to its job. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
        log.info(String.format("task %s result %s", getClass().getSimpleName(), customData));
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    /** The task was asked to stop. */
    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the task at this point. */
    public void stop() {
        throw new KDException(new ErrorCode("task_stop", "task stopped: " + getClass().getName()));
    }
}
