// Stand-in for the Kingdee Cosmic platform: the base of a task class that the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

	public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
