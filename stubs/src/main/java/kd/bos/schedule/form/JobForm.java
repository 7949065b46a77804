// Stand-in for the platform: runs a background job behind a progress form that reports the end to the caller.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormView;

public class JobForm {
    /** The progress form shown while the job runs. */
    private static final String FORM_ID = "bos_jobform";

    /**
     * Runs the job's task (synchronously, with no parameters), then shows the progress form and closes
     * it with {"taskinfo": TaskInfo JSON}, which fires the callBack.
     */
    public static void dispatch(JobInfo job, IFormView view, CloseCallBack callBack) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("cannot create task " + job.getTaskClassname() + ": " + e);
        }
        // The task runs here, on the caller's thread, before the form opens; the platform runs it
        // in the background.
        task.execute(RequestContext.get(), new HashMap<String, Object>());
        TaskInfo info = new TaskInfo();
        info.setTaskEnd(true);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("taskinfo", SerializationUtils.toJsonString(info));

        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.setCaption(job.getName());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        view.showForm(p);
        if (view instanceof FormView) {
            ((FormView) view).returnFromChild(result);
        } else if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), result));
        }
    }
}
