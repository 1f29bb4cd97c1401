// Stand-in for the Kingdee Cosmic platform: the logger interface.
package kd.bos.logging;

public interface Log {

	void debug(String msg, Object... args);

	void info(String msg, Object... args);

	void warn(String msg, Object... args);

	void warn(String msg, Throwable t);

	void error(String msg, Object... args);

	void error(String msg, Throwable t);

	void error(Throwable t);

	boolean isDebugEnabled();

	boolean isInfoEnabled();
}
