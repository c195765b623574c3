/*
 * Resolves names and signatures against a ClassHierarchy to build call-graph vertices and find
 * possible call targets. Class lookups go through lookupClass, which searches the application
 * loader and retries without a leading "L". findImplementors expands a virtual call to the
 * matching methods of non-bootstrap concrete subtypes. The other helpers convert between internal
 * names, qualified names and MethodVertex objects.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jgrapht.alg.util.Pair;

import lorlerix.analysis.utils.ViaLogger;

public final class ImplementationResolver {

	private final static ViaLogger logger = ViaLogger.getInstance();

	/**
	 * For the signature "p.C.m(I)V", this gives ClassName "p.C" and the name "m". A signature
	 * without "(" or "." throws StringIndexOutOfBoundsException.
	 */
	public static MethodVertex wrapMethod(final MethodNode t) {
		final String sig = t.getSignature();
		final String packageAndClass = sig.substring(0, sig.indexOf("("));
		final String packageName =
				packageAndClass.substring(0, packageAndClass.lastIndexOf("."));
		final String simpleName =
				packageAndClass.substring(packageAndClass.lastIndexOf(".") + 1);
		return new MethodVertex(new ClassName(packageName), simpleName, t);
	}

	public static boolean isOfKind(final CallReference e, final ClassLoaderKind kind) {
		return e.getClassRef().loaderKind.equals(kind);
	}

	public static Set<MethodNode> findImplementors(final String methodClassName,
			final String methodSig,
			final ClassHierarchy classHierarchy) {
		final Set<MethodNode> res = new HashSet<>();
		final ClassInfo methodClass;
		if ((methodClass = lookupClass(methodClassName, classHierarchy)) == null) {
			// Null here means the class could not be resolved, which the builder treats
			// differently from an empty set. An empty set means the class resolved but had no
			// matching methods.
			return null;
		}

		if ((methodClass == null) || (methodClass.getClassLoader() == null)
				|| (methodClass.getClassLoader().getName() == null)) {
			logger.error("methodClass " + methodClass);
			logger.error(" classLoader: " + methodClass.getClassLoader());
			logger.error(" loader name " + methodClass.getClassLoader().getName());
		}
		for (final ClassInfo subclass : getConcreteSubtypes(methodClass.getHierarchy(), methodClass)) {
			if (isBootstrapClass(subclass)) {
				continue;
			}
			for (final MethodNode m : subclass.getDeclaredMethods()) {
				// Matched by name prefix, so one name can pick up overloads.
				if (m.getName().toString().startsWith(methodSig)) {
					res.add(m);
				}
			}
		}
		return res;
	}

	public static boolean isBootstrapClass(final ClassInfo subclass) {
		// Throws NullPointerException if the class has no loader or the loader has no name.
		return subclass.getClassLoader().getName().equals(ClassLoaderKind.BOOTSTRAP.loaderName);
	}

	private static ClassInfo lookupClass(final String className,
			final ClassHierarchy classHierarchy) {
		ClassInfo methodClass;
		// Tries the name as given first, then retries without the leading "L" when the first
		// lookup fails and the name begins with one.
		if ((methodClass = resolveClass(className, classHierarchy)) == null
				&& className.startsWith("L")) {
			methodClass = resolveClass(className.substring(1), classHierarchy);
		}
		return methodClass;
	}

	private static ClassInfo resolveClass(final String className,
			final ClassHierarchy classHierarchy) {
		return classHierarchy
				.findClass(TypeDescriptor.of(ClassLoaderKind.APPLICATION, ClassNameParser.parse(className)));
	}

	public static Set<Pair<MethodVertex, MethodNode>> pairsForMethod(final MethodVertex vertex,
			final ClassHierarchy classHierarchy) {
		final Set<Pair<MethodVertex, MethodNode>> res = new HashSet<>();
		final String className = vertex.className.name;
		final ClassInfo methodClass = lookupClass(className, classHierarchy);
		// The class must resolve, or this loop throws NullPointerException. Only declared methods
		// equal to the vertex's method produce pairs.
		for (final MethodNode method : methodClass.getDeclaredMethods()) {
			if (vertex.method.equals(method)) {
				final MethodVertex methodVertex = new MethodVertex(vertex.getClassName(), method);
				res.add(new Pair<>(methodVertex, method));
			}
		}
		return res;
	}

	private static Set<ClassInfo> getConcreteSubtypes(final ClassHierarchy hierarchy,
			final ClassInfo ref) {
		final TypeDescriptor typeDescriptor = ref.getTypeDescriptor();
		final ClassInfo classRef;
		// Throws IllegalStateException when the type is not in the hierarchy.
		if ((classRef = hierarchy.findClass(typeDescriptor)) == null)
			throw new IllegalStateException("Could not resolve in cha: " + typeDescriptor);
		final Collection<ClassInfo> subtypes =
				classRef.isInterface() ? hierarchy.getImplementors(typeDescriptor)
						: hierarchy.getSubclasses(typeDescriptor);
		final Set<ClassInfo> convertedSubtypes = new HashSet<>();
		for (final ClassInfo classInfo : subtypes) {
			// Abstract classes and interfaces are dropped, so only classes that can be
			// instantiated remain.
			if (classInfo.isAbstract() || classInfo.isInterface()) {
				continue;
			}
			convertedSubtypes.add(classInfo);
		}
		return convertedSubtypes;
	}

	public static String getQualifiedName(final ClassInfo declaringClass) {
		// Drops the first character and turns slashes into dots: "Lp/q/C" becomes "p.q.C".
		return declaringClass.getInternalName().toString().substring(1).replace('/', '.');
	}

	public static boolean hasClass(final String internalName,
			final ClassHierarchy classHierarchy) {
		// A class that resolves but has no methods also counts as absent.
		return !getMethods(internalName, classHierarchy).isEmpty();
	}

	public static Collection<MethodNode> getMethods(final String internalName,
			final ClassHierarchy classHierarchy) {
		final ClassInfo ci;
		return (ci = lookupClass(internalName, classHierarchy)) != null ? ci.getMethods()
				: new HashSet<>();
	}
}
