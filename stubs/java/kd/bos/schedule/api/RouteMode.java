// Stand-in for the Kingdee Cosmic platform: where the scheduler runs a job (here always in-process).
package kd.bos.schedule.api;

public enum RouteMode {
	RAMDOM
}
