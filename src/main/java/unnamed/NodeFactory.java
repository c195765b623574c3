package unnamed;

/**
 * Makes the abstract objects of the pointer analysis: the objects a site makes, the values of
 * constants and the exceptions an instruction throws.
 */
public interface NodeFactory {

    Representation createRepresentation(CallGraphNode caller, CallSite callSite);

    Representation createIndexedRepresentation(CallGraphNode caller, CallSite callSite, int index);

    <T> Representation createValueRepresentation(Key key, T value);

    Representation createDescriptorRepresentation(CallGraphNode caller, Descriptor descriptor, Key key);

    Representation createObjectRepresentation(Object value, Key key);
}
