// Stand-in for the agent's properties library: a property reads the system property its field's @Property names.
package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

abstract class BaseProperty<T> {
	// The class whose static initializer created this property.
	private final Class<?> owner = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
			.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
					.filter(c -> !BaseProperty.class.isAssignableFrom(c)).findFirst().orElseThrow());

	public abstract T getValue();

	protected String getRawValue() {
		for (Field f : owner.getDeclaredFields()) {
			Property p = f.getAnnotation(Property.class);
			if (p == null || !Modifier.isStatic(f.getModifiers())) continue;
			try {
				f.setAccessible(true);
				if (f.get(null) == this) return System.getProperty(p.name(), p.defaultValue());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("No @Property field of " + owner.getName() + " holds this property");
	}
}
