// Stand-in for the Kingdee Cosmic platform: calls other applications' services, here the stand-in classes kd.bos.stubservice.<cloud>.<app>.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	/**
	 * Unlike the platform's dispatch to a registered, possibly remote service, this stub calls a
	 * fresh local instance and matches methods by name and argument count only.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		String className = "kd.bos.stubservice." + cloudId + "." + appId + "." + serviceName;
		Object[] args = paras == null ? new Object[0] : paras;
		try {
			Class<?> cls = Class.forName(className);
			Object service = cls.getConstructor().newInstance();
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
					return m.invoke(service, args);
				}
			}
			throw new IllegalArgumentException("stand-in: " + className + " has no public method " + methodName + " with "
					+ args.length + " arguments");
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException) {
				throw (RuntimeException) c;
			}
			if (c instanceof Error) {
				throw (Error) c;
			}
			throw new IllegalStateException(c);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("stand-in: no service class " + className, e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("stand-in: cannot call " + className + "." + methodName + ": " + e, e);
		}
	}
}
