package unnamed;

/**
 * Makes the instructions of code built for a method. Each takes its position first.
 */
public class InstructionFactory {

    /**
     * An allocation at the site, defining def.
     */
    public Statement createNew(int index, int def, GraphEdge site) {
        return new AllocationStatement(index, def, site);
    }

    /**
     * A cast of value to type, defining def.
     */
    public Statement createCheckCast(int index, int def, int value, TypeDescriptor type) {
        return new Statement(index, def, value);
    }

    /**
     * The load of array[arrayIndex], an element of type, defining def.
     */
    public Statement createArrayLoad(int index, int def, int array, int arrayIndex, TypeDescriptor type) {
        return new Statement(index, def, array, arrayIndex);
    }

    /**
     * A call at the site with no result; exception is the value of what it throws.
     */
    public Statement createInvoke(int index, int[] args, int exception, CallSite site, Object bootstrap) {
        return new CallStatement(index, -1, args, exception, site);
    }

    /**
     * A call at the site whose result is def.
     */
    public Statement createInvokeWithResult(int index, int def, int[] args, int exception, CallSite site, Object bootstrap) {
        return new CallStatement(index, def, args, exception, site);
    }

    /**
     * The return of value.
     */
    public Statement createReturn(int index, int value, boolean primitive) {
        return new Statement(index, -1, value);
    }
}
