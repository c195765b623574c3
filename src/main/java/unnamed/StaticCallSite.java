/*
 * Call site of static kind built from a method's reference; the builder uses it for lambda
 * dispatch targets.
 */
package unnamed;

final class StaticCallSite extends CallSite {

    public StaticCallSite(final MethodNode method) {
        super(0, method.getReference());
    }

    @Override
    public final CallKind getKind() {
        return CallKinds.STATIC;
    }

}
