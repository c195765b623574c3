package unnamed;

import com.ibm.wala.util.debug.UnimplementedError;

/**
 * Thrown where a case is not handled.
 */
public class CallSiteException extends UnimplementedError {

    private static final long serialVersionUID = 1L;

    public CallSiteException() {
        super();
    }
}
