package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.shrike.shrikeBT.IInstruction;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;

/**
 * A method of a class of the hierarchy, with the calls and instructions of its bytecode (none for
 * a method without bytecode).
 */
public class ClassFileMethod implements MethodNode {
    final IMethod method;
    public final ClassHierarchy hierarchy;

    ClassFileMethod(IMethod method) {
        this.method = method;
        this.hierarchy = new ClassHierarchy(method.getClassHierarchy());
    }

    /**
     * The calls in the method's code, each at its bytecode index.
     */
    public Collection<CallSite> getCallSites() {
        if (!(method instanceof IBytecodeMethod)) {
            return Collections.emptyList();
        }
        Collection<CallSite> callSites = new ArrayList<>();
        try {
            for (CallSiteReference site : ((IBytecodeMethod<?>) method).getCallSites()) {
                callSites.add(CallSite.of(site.getProgramCounter(), new CallReference(site.getDeclaredTarget()), kindOf(site)));
            }
        } catch (InvalidClassFileException e) {
            throw (CallSiteException) new CallSiteException().initCause(e);
        }
        return callSites;
    }

    private static CallKinds kindOf(CallSiteReference site) {
        if (site.isStatic()) {
            return CallKinds.STATIC;
        }
        return site.isSpecial() ? CallKinds.SPECIAL : CallKinds.VIRTUAL;
    }

    public Instruction[] getInstructions() throws BytecodeException {
        if (!(method instanceof IBytecodeMethod)) {
            return new Instruction[0];
        }
        Object[] code;
        try {
            code = ((IBytecodeMethod<?>) method).getInstructions();
        } catch (InvalidClassFileException e) {
            throw new BytecodeException(e);
        }
        Instruction[] instructions = new Instruction[code.length];
        for (int i = 0; i < code.length; i++) {
            instructions[i] = code[i] instanceof com.ibm.wala.shrike.shrikeBT.InvokeDynamicInstruction
                    ? new InvokeDynamicInstruction((com.ibm.wala.shrike.shrikeBT.InvokeDynamicInstruction) code[i])
                    : new Code((IInstruction) code[i]);
        }
        return instructions;
    }

    @Override
    public boolean isAbstract() {
        return method.isAbstract();
    }

    @Override
    public boolean isNative() {
        return method.isNative();
    }

    @Override
    public boolean isStatic() {
        return method.isStatic();
    }

    @Override
    public CallReference getReference() {
        return new CallReference(method.getReference());
    }

    @Override
    public ClassInfo getDeclaringClass() {
        return ClassInfo.of(method.getDeclaringClass());
    }

    @Override
    public ClassInfo getClassInfo() {
        return getDeclaringClass();
    }

    @Override
    public Atom getName() {
        return method.getName();
    }

    @Override
    public String getSignature() {
        return method.getSignature();
    }

    @Override
    public int getSlotCount() {
        return method.getNumberOfParameters();
    }

    @Override
    public TypeDescriptor getArgType(int i) {
        return new TypeDescriptor(method.getParameterType(i));
    }

    @Override
    public TypeDescriptor getReturnType() {
        return new TypeDescriptor(method.getReturnType());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassFileMethod && method.equals(((ClassFileMethod) other).method);
    }

    @Override
    public int hashCode() {
        return method.hashCode();
    }

    @Override
    public String toString() {
        return method.getSignature();
    }

    /**
     * An instruction of the method's bytecode.
     */
    static class Code implements Instruction {
        final IInstruction instruction;

        Code(IInstruction instruction) {
            this.instruction = instruction;
        }

        @Override
        public void execute(BlockContext context) {
            context.visit(this);
        }

        @Override
        public String toString() {
            return instruction.toString();
        }
    }
}
