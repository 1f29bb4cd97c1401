// Stand-in for the Kingdee Cosmic platform: the logger interface.
package kd.bos.logging;

public interface Log {

	void info(String msg, Object... args);

	void warn(String msg, Object... args);

	void error(String msg, Object... args);

	void error(String msg, Throwable t);
}
