/*
 * Turns the argument type sets of a call into parameter bindings. Leading entries bind to declared
 * parameters by position, and trailing entries for named arguments go to mapKeywords. Any surplus
 * between them goes to mapVarargs. Subclasses decide how varargs and keywords bind; an unpacked
 * argument switches to a mode where every target gets the union of all argument types.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

/**
 * Base class of language-specific argument mappers.
 */
public abstract class ArgumentMapper {
    public final List<ParameterBinding> mapArguments(ARMethod method, MethodInvocation invocation,
                                                     List<Set<ARType>> argTypes) {
        if (hasUnpackedArgs(invocation)) {
            // when there are unpacked arguments, all parameters get all types
            Set<ARType> joinedTypes = argTypes.stream().reduce(Sets.newHashSet(), Sets::union);
            List<ParameterBinding> bindings = method.getParameters().stream()
                    .map(a -> new ParameterBinding(method, a, joinedTypes))
                    .collect(Collectors.toList());
            bindings.addAll(mapVarargs(Lists.<Set<ARType>>newArrayList(joinedTypes), method,
                    invocation));
            // The list holds max(1, n) copies of the union for n named arguments, so with 3 names
            // it has 3 entries and with none it still has 1.
            List<Set<ARType>> kw = new LinkedList<>();
            kw.add(joinedTypes);
            for (int i = 1; i < invocation.getNamedParameters().size(); i++) {
                kw.add(joinedTypes);
            }
            bindings.addAll(mapKeywords(kw, method, invocation));
            return bindings;
        }

        int kwCount = invocation.getNamedParameters().size();
        // Example: 5 argument sets, 1 named argument, 2 declared parameters gives splitIndex
        // min(4, 2) = 2, so positions 0–1 are positional, 2–3 varargs and 4 keyword. argTypes must
        // hold at least kwCount entries, or a negative index reaches subList.
        int splitIndex = Math.min(argTypes.size() - kwCount, method.getParameters().size());
        List<Set<ARType>> posArgs = argTypes.subList(0, splitIndex);
        List<Set<ARType>> varargs = argTypes.subList(splitIndex, argTypes.size() - kwCount);
        List<Set<ARType>> kwargs = argTypes.subList(argTypes.size() - kwCount, argTypes.size());
        List<ParameterBinding> bindings = bindPositional(method, posArgs);
        bindings.addAll(mapVarargs(varargs, method, invocation));
        bindings.addAll(mapKeywords(kwargs, method, invocation));
        return bindings;
    }

    /**
     * Package-visible so PythonArgumentMapper can reuse it when deciding keyword bindings.
     */
    static boolean hasUnpackedArgs(MethodInvocation invocation) {
        return invocation.getArguments().stream()
                .anyMatch(a -> a instanceof UnpackArgument);
    }

    /**
     * posArgs never exceeds the parameter count, because splitIndex is capped at it, so the get(i)
     * lookup stays in range.
     */
    private static List<ParameterBinding> bindPositional(ARMethod method, List<Set<ARType>> posArgs) {
        List<ParameterBinding> bindings = new ArrayList<>();
        for (int i = 0; i < posArgs.size(); i++) {
            Set<ARType> types = posArgs.get(i);
            bindings.add(new ParameterBinding(method, method.getParameters().get(i), types));
        }
        return bindings;
    }

    protected abstract List<ParameterBinding> mapVarargs(List<Set<ARType>> args, ARMethod method,
                                                         MethodInvocation invocation);

    protected abstract List<ParameterBinding> mapKeywords(List<Set<ARType>> args, ARMethod method,
                                                          MethodInvocation invocation);
}
