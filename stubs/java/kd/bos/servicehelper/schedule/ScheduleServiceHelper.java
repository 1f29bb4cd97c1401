// Stand-in for the Kingdee Cosmic platform: the scheduler; runs the job's task class in-process at once.
package kd.bos.servicehelper.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

	public static String dispatch(JobInfo jobInfo) {
		AbstractTask task = TypesContainer.createInstance(jobInfo.getTaskClassname());
		task.execute(RequestContext.get(), jobInfo.getParams());
		return jobInfo.getId();
	}
}
