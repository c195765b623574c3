package unnamed;

import com.ibm.wala.classLoader.IClass;

/**
 * An array class of the hierarchy.
 */
public class ArrayBinding extends Binding {

    ArrayBinding(IClass type) {
        super(type);
    }
}
