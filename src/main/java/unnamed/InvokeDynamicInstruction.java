package unnamed;

import com.ibm.wala.shrike.shrikeCT.BootstrapMethodsReader.BootstrapMethod;

/**
 * An invokedynamic instruction of a method's bytecode.
 */
public final class InvokeDynamicInstruction extends ClassFileMethod.Code {

    InvokeDynamicInstruction(com.ibm.wala.shrike.shrikeBT.InvokeDynamicInstruction instruction) {
        super(instruction);
    }

    public Bootstrap getBootstrap() {
        return new Bootstrap(((com.ibm.wala.shrike.shrikeBT.InvokeDynamicInstruction) instruction).getBootstrap());
    }

    /**
     * The bootstrap method of the instruction, with its static arguments.
     */
    public static final class Bootstrap {
        private final BootstrapMethod method;

        Bootstrap(BootstrapMethod method) {
            this.method = method;
        }

        /**
         * The constant pool index of argument i.
         */
        public int getArgument(int i) {
            return method.callArgumentIndex(i);
        }

        /**
         * Whether the bootstrap method is LambdaMetafactory's, whose argument 1 is the method the
         * lambda or method reference stands for.
         */
        public boolean isLambda() {
            return BootstrapMethod.LAMBDA_METAFACTORY_CLASS.equals(method.methodClass());
        }
    }
}
