// Stand-in for the platform's starter of a job with a progress form: here the job's task runs at
// once in the caller's thread, with the job's parameters, and its failure is raised.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String className = jobFormInfo.getJobInfo().getTaskClassname();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("job_task_missing", "no task " + className));
        }
        task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
    }
}
