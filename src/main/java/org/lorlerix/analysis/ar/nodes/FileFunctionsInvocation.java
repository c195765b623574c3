package org.lorlerix.analysis.ar.nodes;

/**
 * Hands the entry types of a file to its functions, through its identifier.
 */
public class FileFunctionsInvocation extends MethodInvocation {
    public FileFunctionsInvocation(ARFile file, FileFunctionIdentifier target) {
        this.target = target;
        this.parent = file;
        target.setParent(file);
    }

    @Override
    public FileFunctionIdentifier getTarget() {
        return (FileFunctionIdentifier) target;
    }
}
