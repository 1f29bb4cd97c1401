// Stand-in for the Kingdee Cosmic platform: AlgoX, running its sessions in-process.
package kd.bos.algox;

public class AlgoX {

	public static JobSession createSession(String name) {
		return new JobSession();
	}
}
