// Stand-in for the Kingdee Cosmic platform: a database route; every route goes to the one stand-in database.
package kd.bos.db;

public final class DBRoute {

	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute basedata = new DBRoute("sys");
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute log = new DBRoute("log");
	public static final DBRoute workflow = new DBRoute("wf");
	public static final DBRoute permission = new DBRoute("sys");

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
