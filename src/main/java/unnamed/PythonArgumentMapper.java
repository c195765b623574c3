/*
 * Python argument mapper. Extra positional and keyword arguments are bound to the "items" name of
 * TypeInstances of a shared container type, one instance for *args and one for **kwargs per call
 * site. Each instance's identity is hashed from the invocation's position.
 */
package unnamed;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.TypeInstance;

/**
 * An argument mapper that binds extra positional and keyword arguments to the "items" of instances of the given
 * container type created for the varargs and kwargs parameters.
 */
public final class PythonArgumentMapper extends ArgumentMapper {
    private final ARType container;

    /**
     * Adds "items" to the container's scope so item bindings resolve. The container must be
     * non-null, since getScope is called on it directly.
     */
    PythonArgumentMapper(ARType container) {
        this.container = container;
        if (!this.container.getScope().contains("items")) {
            this.container.addNameToScope("items");
        }
    }

    @Override
    protected final List<ParameterBinding> mapVarargs(List<Set<ARType>> varargs, ARMethod method,
                                                      MethodInvocation invocation) {
        List<ParameterBinding> bindings = new LinkedList<>();
        // Nothing binds when the method declares no varargs name or no surplus arguments exist.
        if (Strings.isNullOrEmpty(method.getVarargs()) || varargs.isEmpty()) {
            return bindings;
        }
        // Hashing the position with "varargs" gives the same value for the same call site on every
        // analysis pass.
        ARType varargInstance = new TypeInstance(container,
                Objects.hash(invocation.getPosition().hashCode(), "varargs"));
        bindings.add(new ParameterBinding(method, method.getVarargs(), Collections.singleton(varargInstance)));
        // Example: f(1, 'a', x) against one declared parameter gives two varargs sets, so the
        // result is one binding of the varargs name plus two item bindings.
        for (Set<ARType> types : varargs) {
            bindings.add(itemBinding(varargInstance, types));
        }
        return bindings;
    }

    @Override
    protected final List<ParameterBinding> mapKeywords(List<Set<ARType>> keywords, ARMethod method,
                                                       MethodInvocation invocation) {
        List<ParameterBinding> bindings = new LinkedList<>();
        List<String> kwNames = invocation.getNamedParameters();
        ARType kw = new TypeInstance(container,
                Objects.hash(invocation.getPosition().hashCode(), "kwargs"));
        // The kwargs parameter is bound only if the method declares one and either an argument is
        // unpacked or some named argument matches no declared parameter.
        if (acceptsKwargs(method)
                && (!method.getParameters().containsAll(invocation.getNamedParameters()) || hasUnpackedArgs(invocation))) {
            bindings.add(new ParameterBinding(method, method.getKwargs(), Collections.singleton(kw)));
            if (hasUnpackedArgs(invocation)) {
                keywords.forEach(a -> bindings.add(itemBinding(kw, a)));
            }
        }
        // Example: def f(a, **kw) called as f(a=1, b=2) binds a directly and puts b's types into
        // kw's items; without **kw, b's types are dropped.
        for (int i = 0; i < kwNames.size(); i++) {
            String name = kwNames.get(i);
            Set<ARType> types = keywords.get(i);
            if (method.getParameters().contains(name)) {
                bindings.add(new ParameterBinding(method, name, types));
            } else {
                if (acceptsKwargs(method)) {
                    bindings.add(itemBinding(kw, types));
                }
            }
        }
        return bindings;
    }

    private static ParameterBinding itemBinding(ARType kw, Set<ARType> types) {
        return new ParameterBinding(kw, "items", types);
    }

    private static boolean acceptsKwargs(ARMethod method) {

        if (!Strings.isNullOrEmpty(method.getKwargs())) {
            return true;
        }
        return false;
    }
}
