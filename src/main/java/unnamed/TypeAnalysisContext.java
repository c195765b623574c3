package unnamed;

import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public interface TypeAnalysisContext {
    /**
     * Creates a transformer for the given {@link AnalysisNode}.
     */
    Transformer createTransformer(AnalysisNode node);

    /**
     * Creates a mapping of the return value to the return type of the given {@code method}.
     */
    void mapReturnType(AnalysisState state, ARMethod method);

    /**
     * State used at the start of an analysis.
     */
    AnalysisState initialState();

    /**
     * Returns the module represented by the given {@code filepath}.
     */
    ARFile getFile(String filepath);

    /**
     * Returns the reference to the type in namespace {@code namespace} with {@code name}, if exists.
     */
    ARType getType(String namespace, String name);

    /**
     * Maps the argument types of the given {@code invocation} to the parameters of the given {@code method}.
     */
    List<ParameterBinding> mapArguments(ARMethod method, MethodInvocation invocation, List<Set<ARType>> argTypes);

    /**
     * Types that invoking the given type may actually call.
     */
    Set<ARType> getCallables(ARType type);

    /**
     * Clears the loaded models.
     */
    void reset();

    /**
     * Whether the invocation may proceed on the given type in this state.
     */
    boolean canInvoke(TypeAnalysisState state, ARInvocation node, ARType type);

    /**
     * Returns the filter that restricts the program analysis.
     */
    InvocationFilter getFilter();

    /**
     * Restricts a state to the mappings of types related to a given type.
     */
    AnalysisState restrictToTypeHierarchy(ARType type, AnalysisState state);

    /**
     * Returns the name differentiating super objects from other ones.
     */
    String getSuperName();
}
