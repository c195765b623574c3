package unnamed;

import com.ibm.wala.shrike.shrikeCT.ConstantPoolParser;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;

/**
 * The constant pool of a class file.
 */
public final class ConstantPool {
    private final ConstantPoolParser pool;

    ConstantPool(ConstantPoolParser pool) {
        this.pool = pool;
    }

    /**
     * The method name of the method handle at index.
     */
    public String getNameAt(int index) throws BytecodeException {
        try {
            return pool.getCPHandleName(index);
        } catch (InvalidClassFileException e) {
            throw new BytecodeException(e);
        }
    }

    /**
     * The class ("a/b/C") of the method handle at index.
     */
    public String getDescriptorAt(int index) throws BytecodeException {
        try {
            return pool.getCPHandleClass(index);
        } catch (InvalidClassFileException e) {
            throw new BytecodeException(e);
        }
    }
}
