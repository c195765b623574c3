/*
 * Resolves call sites to cached ResolvedSite entries, each pairing a call reference with a
 * Provider and the declaring ClassInfo. resolve first asks a DefaultResolver built on the same
 * class hierarchy and only then falls back to the delegate. Every candidate reference goes through
 * the shared resolved map. A Provider comes from the entryPoints map or, for references whose site
 * program point is in exemptTypes, from a new ArgsProvider. Misses are cached as null, so each
 * reference is examined once per resolver.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SiteResolver implements Resolver {
    private final Map<CallReference, Provider> entryPoints;
    private final Set<ProgramPoint> exemptTypes;
    private ClassHierarchy context;
    private Resolver delegate;
    private final DefaultResolver defaultResolver;
    /**
     * Keys mapped to null record a failed lookup, so containsKey rather than get is what tells
     * them apart from unseen keys.
     */
    private final HashMap<CallReference, ResolvedSite> resolved = new LinkedHashMap<>();
    public SiteResolver(Resolver delegate, Map<CallReference, Provider> entryPoints, Set<ProgramPoint> exemptTypes, ClassHierarchy context) {
        this.entryPoints = entryPoints;
        this.exemptTypes = exemptTypes;
        this.delegate = delegate;
        this.context = context;
        defaultResolver = new DefaultResolver(context);
    }

    @Override
    public final MethodNode resolve(CallGraphNode node, CallSite site, ClassInfo classInfo){
        if (site == null) {
            throw new IllegalArgumentException("site is null");
        }
        CallReference nameAndType = site.reference;
        // check default resolution
        MethodNode resolvedMethod = defaultResolver.resolve(node, site, classInfo);
        // With no default result the site's own reference is the key; otherwise the resolved
        // method's reference is.
        Resolution targetSite = (resolvedMethod == null? lookupByKey(nameAndType, site.isVirtual()): lookupByResult(resolvedMethod, site.isVirtual()));
        if (targetSite != null) {
            return targetSite;
        }

        // check exemption
        if (isExempt(site.reference)) {
            // When the default result was null, this key was already looked up above, so the
            // cached null comes back here.
            return lookupByKey(site.reference, site.isVirtual());
        }

        // A delegate of exactly the DefaultResolver class would only repeat the first step, so the
        // default result, possibly null, is returned instead.
        if (delegate.getClass() == DefaultResolver.class) {
            return resolvedMethod;
        }

        // check delegate resolution
        resolvedMethod = delegate.resolve(node, site, classInfo);
        if (resolvedMethod != null) {
            targetSite = lookupByResult(resolvedMethod, site.isVirtual());
            // A method that has no binding is still returned, just without the ResolvedSite
            // wrapper.
            if (targetSite == null) {
                return resolvedMethod;
            }
            return targetSite;
        }

        return resolvedMethod;
    }

    private Resolution lookupByKey(CallReference reference, boolean exact){
        if (resolved.containsKey(reference)) {
            return resolved.get(reference);
        }

        Provider binding;
        if (isExempt(reference)) {
            TypeDescriptor descriptor = reference.getDescriptor();
            // An exempt reference whose descriptor names no known class is cached as a miss before
            // any ArgsProvider is built.
            if (context.findClass(descriptor) == null) {
                resolved.put(reference, null);
                return null;
            }
            binding = createSource(reference, exact);
        } else {
            binding = findBinding(reference);
        }

        if (binding != null) {
            TypeDescriptor descriptor = reference.getDescriptor();
            // Both kinds of binding need a declaring class, and a missing class turns the hit into
            // a cached miss.
            ClassInfo declaringClass = context.findClass(descriptor);
            if (declaringClass == null) {
                resolved.put(reference, null);
                return null;
            }

            ResolvedSite resolvedSite= new ResolvedSite(reference, binding, declaringClass);
            resolved.put(reference, resolvedSite);
            return resolvedSite;
        } else {
            resolved.put(reference, null);
            return null;
        }
    }

    private Resolution lookupByResult(MethodNode method, boolean exact){
        CallReference reference = method.getReference();
        if (resolved.containsKey(reference)) {
            return resolved.get(reference);
        }

        Provider binding;
        if (isExempt(reference)) {
            binding = createSource(reference, exact);
        } else {
            binding = findBinding(reference);
        }

        if (binding != null) {
            // The class comes from the resolved method itself, so no hierarchy lookup is needed
            // here.
            ResolvedSite resolvedSite= new ResolvedSite(reference, binding, method.getClassInfo());
            resolved.put(reference, resolvedSite);
            return resolvedSite;
        } else {
            resolved.put(reference, null);
            return null;
        }
    }

    private Provider createSource(CallReference reference, boolean exact) {
        // The ArgsProvider uses the language of the program that owns the referenced node's class.
        Language language = context.getNode(reference).getClassInfo().getProgram().getLanguage();
        return new ArgsProvider(language, reference, exact);
    }

    private boolean isExempt(NameAndType reference) {
        // Exemption depends only on the program point of the reference's call site location.
        ProgramPoint point = reference.getInfo().site.location.point;
        return exemptTypes.contains(point);
    }

    private Provider findBinding(NameAndType reference) {
        return entryPoints.get(reference);
    }
}
