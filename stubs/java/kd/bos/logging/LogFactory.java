// Stand-in for the Kingdee Cosmic platform: logger factory printing to stderr.
package kd.bos.logging;

import java.io.PrintStream;

/**
 * Loggers print to stderr with {} placeholders. Level from -Dkd.log=debug|info|warn|error|off
 * (default warn: info and debug are off).
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new StderrLog(clazz.getSimpleName());
	}

	static int threshold() {
		String level = System.getProperty("kd.log", "warn").trim().toLowerCase();
		switch (level) {
		case "debug":
			return 0;
		case "info":
			return 1;
		case "error":
			return 3;
		case "off":
			return 4;
		default:
			return 2;
		}
	}

	static final class StderrLog implements Log {
		private static final String[] NAMES = { "DEBUG", "INFO", "WARN", "ERROR" };
		private final String name;

		StderrLog(String name) {
			this.name = name;
		}

		private void log(int level, String msg, Object[] args) {
			if (level < threshold()) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			int argIndex = 0;
			String text = String.valueOf(msg);
			int from = 0;
			while (true) {
				int p = text.indexOf("{}", from);
				if (p < 0 || args == null || argIndex >= args.length) {
					sb.append(text, from, text.length());
					break;
				}
				sb.append(text, from, p).append(String.valueOf(args[argIndex++]));
				from = p + 2;
			}
			Throwable t = null;
			if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
				t = (Throwable) args[args.length - 1];
			}
			PrintStream err = System.err;
			synchronized (err) {
				err.println("[" + NAMES[level] + "] " + name + " - " + sb);
				if (t != null) {
					t.printStackTrace(err);
				}
			}
		}

		@Override
		public void info(String msg, Object... args) {
			log(1, msg, args);
		}

		@Override
		public void warn(String msg, Object... args) {
			log(2, msg, args);
		}

		@Override
		public void error(String msg, Object... args) {
			log(3, msg, args);
		}

		@Override
		public void error(String msg, Throwable t) {
			log(3, msg, new Object[] { t });
		}
	}
}
