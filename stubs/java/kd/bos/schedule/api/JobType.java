// Stand-in for the Kingdee Cosmic platform: the scheduler's job types.
package kd.bos.schedule.api;

public enum JobType {
	REALTIME, PLAN
}
