/*
 * Argument mapper that drops surplus positional and keyword argument types. Only positional
 * bindings survive, or the joined per-parameter bindings when an argument is unpacked.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

public final class NoVarargsArgumentMapper extends ArgumentMapper {
    @Override
    protected final List<ParameterBinding> mapVarargs(List<Set<ARType>> varargs, ARMethod method,
                                                      MethodInvocation invocation) {
        return Collections.emptyList();
    }

    @Override
    protected final List<ParameterBinding> mapKeywords(List<Set<ARType>> keywords, ARMethod method,
                                                       MethodInvocation invocation) {
        return Collections.emptyList();
    }
}
