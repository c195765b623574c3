package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A function or method, with its parameter names.
 */
public class ARMethod extends ARType {
    protected List<String> parameters = new ArrayList<>();
    protected String varargs;
    protected String kwargs;
    protected boolean classMethod;
    protected boolean staticMethod;
    protected transient boolean constructor;

    public List<String> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    public boolean isClassMethod() {
        return classMethod;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    /**
     * A method of a class that is neither a class method nor a static one.
     */
    @Override
    public boolean isInstanceMethod() {
        return parent instanceof ARClass && !classMethod && !staticMethod;
    }

    @Override
    public boolean containsVariableDeclaration(String name) {
        return getParameters().contains(name) || name.equals(varargs) || name.equals(kwargs) || super.containsVariableDeclaration(name);
    }

    @Override
    public List<VariableName> getOutData() {
        List<VariableName> out = super.getOutData();
        if (out.isEmpty()) {
            out.add(new VariableName("__return__"));
        }
        return out;
    }
}
