// Stand-in for the Kingdee Cosmic platform: creates plug-in instances by class name.
package kd.bos.dataentity;

import kd.bos.exception.KDBizException;

public final class TypesContainer {

	private TypesContainer() {
	}

	/** Loads the class by its full name and creates it with its public no-arg constructor. */
	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String typeName) {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = TypesContainer.class.getClassLoader();
			}
			Class<?> clazz = Class.forName(typeName.trim(), true, loader);
			return (T) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new KDBizException("Cannot create an instance of type " + typeName + ": " + e, e);
		}
	}
}
