package unnamed;

/**
 * Builds the code of methods, and says which methods have the same code in every context.
 */
public interface MethodFilter<T> {

    boolean ignoresContext(T method);

    MethodCode create(T method, CallingContext context, AnalysisOptions options);
}
