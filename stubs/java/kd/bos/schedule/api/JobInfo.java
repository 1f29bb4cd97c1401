// Stand-in for the Kingdee Cosmic platform: a job handed to the scheduler.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Most fields here have setters but no getters, unlike the platform's JobInfo bean, which has
 * getters for them as well.
 */
public class JobInfo {
	private String id;
	private String appId;
	private String number;
	private String name;
	private JobType jobType;
	private long jobPrincipal;
	private long runByUserId;
	private RouteMode routeMode;
	private String taskClassname;
	private Lang runByLang;
	private Map<String, Object> params = new HashMap<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setNumber(String number) { this.number = number; }
	public void setName(String name) { this.name = name; }
	public void setJobType(JobType jobType) { this.jobType = jobType; }
	public void setJobPrincipal(long jobPrincipal) { this.jobPrincipal = jobPrincipal; }
	public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
	public void setRouteMode(RouteMode routeMode) { this.routeMode = routeMode; }
	public String getTaskClassname() { return taskClassname; }
	public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
	public void setRunByLang(Lang runByLang) { this.runByLang = runByLang; }
	public Map<String, Object> getParams() { return params; }
	public void setParams(Map<String, Object> params) { this.params = params; }
}
