package unnamed;

import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;

/**
 * A class file whose code or constant pool cannot be read.
 */
public class BytecodeException extends Exception {

    private static final long serialVersionUID = 1L;

    BytecodeException(InvalidClassFileException cause) {
        super(cause.getMessage(), cause);
    }
}
