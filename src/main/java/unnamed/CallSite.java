package unnamed;

import java.util.Objects;

import com.ibm.wala.types.MethodReference;

/**
 * A call in the body of a call-graph node: at instructionIndex, calling reference with a dispatch
 * of its kind. name is the called target as a script's call graph names it.
 */
public abstract class CallSite extends Descriptor {
    public String name;
    public final CallReference reference;
    /**
     * The called method as WALA prints it, "< Application, La/B, m()V >"; null without a reference.
     */
    public final MethodReference declaredTarget;

    protected CallSite() {
        this.reference = null;
        this.declaredTarget = null;
    }

    protected CallSite(int pc, CallReference reference) {
        super(pc);
        this.reference = reference;
        this.declaredTarget = reference == null ? null : reference.reference;
    }

    public static CallSite of(int pc, CallReference reference, CallKinds kind) {
        return new CallSite(pc, reference) {
            @Override
            public CallKind getKind() {
                return kind;
            }
        };
    }

    /**
     * null for a call whose dispatch is not known (a script's call).
     */
    public CallKind getKind() {
        return null;
    }

    public boolean isStatic() {
        return getKind() == CallKinds.STATIC;
    }

    public boolean isVirtual() {
        return getKind() == CallKinds.VIRTUAL;
    }

    /**
     * Two calls of the same reference at the same index are equal; a call without a reference is
     * equal only to itself.
     */
    @Override
    public boolean equals(Object other) {
        if (reference == null || !(other instanceof CallSite)) {
            return this == other;
        }
        return instructionIndex == ((CallSite) other).instructionIndex && reference.equals(((CallSite) other).reference);
    }

    @Override
    public int hashCode() {
        return reference == null ? System.identityHashCode(this) : Objects.hash(instructionIndex, reference);
    }

    @Override
    public String toString() {
        return reference == null ? super.toString() : instructionIndex + "@" + reference;
    }
}
