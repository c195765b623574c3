/*
 * Binds one Java type as a calling context: resolving TypeKey.TYPE yields the type itself, the
 * first class key yields a filter on that type's class, and any other key yields null. Equality
 * and hashing follow the wrapped type.
 */
package unnamed;

public final class JavaTypeContext implements CallingContext {
	final JavaType javaType;

	public JavaTypeContext(final JavaType javaType) {
		this.javaType = javaType;
	}

	@Override
	public final TypeValue resolve(final TypeKey key) {
		if (key == TypeKey.TYPE) {
			return this.javaType;
		} else if (key == TypeKey.CLASS_KEYS[0]) {
			if (this.javaType instanceof ClassType) {
				final ClassInfo ci = ((ClassType) this.javaType).classInfo;
				return new SingleClassFilter(ci);
			}
			// A type that is not a ClassType has no class to filter on, so the class key resolves
			// to null.
			return null;
		}
		return null;
	}

	@Override
	public final String toString() {
		return "JavaTypeContext<" + this.javaType + ">";
	}

	@Override
	public final int hashCode() {
		return 6367 * this.javaType.hashCode();
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		if (this.getClass().equals(o.getClass())) {
			final JavaTypeContext jtc = (JavaTypeContext) o;
			return this.javaType.equals(jtc.javaType);
		}
		return false;
	}
}
