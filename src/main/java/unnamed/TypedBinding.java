package unnamed;

import com.ibm.wala.classLoader.IClass;

/**
 * An array class of the hierarchy.
 */
public class TypedBinding extends Binding {

    TypedBinding(IClass type) {
        super(type);
    }
}
