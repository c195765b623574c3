package unnamed;

/**
 * The classes a call graph's methods are looked up in.
 */
public class ClassHierarchyScope {
}
