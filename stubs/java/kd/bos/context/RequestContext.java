// Stand-in for the Kingdee Cosmic platform: the request context (current user is id 1).
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();

	private long currUserId = 1L;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}
}
