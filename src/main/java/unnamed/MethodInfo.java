package unnamed;

import com.ibm.wala.classLoader.IMethod;

/**
 * A method of the hierarchy: its flags, its class and where its code is.
 */
public class MethodInfo {
    final IMethod method;

    MethodInfo(IMethod method) {
        this.method = method;
    }

    public boolean isPrivate() {
        return method.isPrivate();
    }

    public boolean isAbstract() {
        return method.isAbstract();
    }

    public boolean isNative() {
        return method.isNative();
    }

    /**
     * The method as a trace names it.
     */
    public ClassInfo getMethod() {
        return new ClassInfo(method);
    }

    public ProgramPoint getProgramPoint() {
        return ProgramPoint.of(method.getDeclaringClass().getName());
    }

    /**
     * The source line of the instruction at index, or null when the class carries no line numbers.
     */
    public Position getSourcePosition(int index) {
        int line = method.getLineNumber(index);
        return line < 0 ? null : new Position(line);
    }

    public Binding getDeclaringClass() {
        return new Binding(method.getDeclaringClass());
    }

    @Override
    public String toString() {
        return method.getSignature();
    }

    public static final class Position {
        private final int line;

        Position(int line) {
            this.line = line;
        }

        public int getLine() {
            return line;
        }
    }
}
