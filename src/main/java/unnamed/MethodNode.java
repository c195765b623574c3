package unnamed;

import com.ibm.wala.core.util.strings.Atom;

/**
 * A method as the analysis caches its code: a class file's method, a script function or a
 * resolution.
 */
public interface MethodNode {

    boolean isAbstract();

    boolean isNative();

    boolean isStatic();

    CallReference getReference();

    ClassInfo getDeclaringClass();

    /**
     * The class that declares the method.
     */
    ClassInfo getClassInfo();

    /**
     * The method's name.
     */
    Atom getName();

    /**
     * "a.b.C.m(I)V".
     */
    String getSignature();

    /**
     * The number of parameters, the receiver included.
     */
    int getSlotCount();

    /**
     * The type of parameter i (0 is the receiver of an instance method).
     */
    TypeDescriptor getArgType(int i);

    TypeDescriptor getReturnType();

    /**
     * The source line of the instruction at the index; -1 when it is not known.
     */
    default int getLineNumber(int instructionIndex) {
        return -1;
    }
}
