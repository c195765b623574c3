package unnamed;

/**
 * Provides the parameters of a call reference, built from the reference's
 * descriptor. A VOID descriptor yields no parameters.
 */
final class ArgsProvider extends Provider {
    private final Language language;

    /**
     * exact is the call site's isVirtual flag as passed by SiteResolver.
     */
    public ArgsProvider(Language language, CallReference e, boolean exact) {
        super(e);
        this.exact = exact;
        this.language = language;
    }

    @Override
    public final Parameter[] getParameters() {
        if (reference.descriptor.equals(TypeDescriptor.VOID)) {
            return noParameters;
        }

        // The count includes one slot beyond the reference's own parameters.
        int count = this.getParameterCount() + 1;

        // Only one parameter is ever built, at index 0, sized by the descriptor's type.
        Parameter[] parameter = new Parameter[1];

        ParameterFactory factory = language.getFactory();
        parameter[0] = factory.create(0, count, reference.descriptor.type.getSize());

        return parameter;
    }
}
