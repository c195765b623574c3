package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * A parsed source file (a Python module); its statements run at import.
 */
public class ARFile extends ARType {
    static final String ENTRY_NAME = "__entry_functions__";

    protected String filepath;
    private transient Set<ARFile> expandedFiles = new HashSet<>();

    @Override
    public String getFilepath() {
        return filepath;
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        Set<ARType> types = super.getAccessibleTypes(name);
        if (expandedFiles != null) {
            expandedFiles.forEach(file -> types.addAll(file.getDirectSubtypes(name)));
        }
        return types;
    }

    /**
     * Makes the types of the other file accessible from this one (as after "from m import *").
     */
    public void expandAccessibleTypes(ARFile from) {
        if (expandedFiles == null) {
            expandedFiles = new HashSet<>();
        }
        if (from != this) {
            expandedFiles.add(from);
        }
    }

    public ARClass searchDeclaredClass(String name) {
        return getDescendants().stream().filter(n -> n instanceof ARClass && name.equals(((ARClass) n).getName()))
                .map(n -> (ARClass) n).findFirst().orElse(null);
    }

    /**
     * The file's own order ends with the call of the functions its entry name is given (the entry
     * types an analysis starts from), then the node that gives the module out under its names.
     */
    @Override
    public void initCfg() {
        super.initCfg();
        FileFunctionIdentifier identifier = new FileFunctionIdentifier(ENTRY_NAME);
        FileFunctionsInvocation invocation = new FileFunctionsInvocation(this, identifier);
        DataFlowConnection.linkChildren(invocation);
        ReturnFile returnFile = new ReturnFile();
        returnFile.setParent(this);
        cfg.add(identifier);
        cfg.add(invocation);
        cfg.add(returnFile);
        cfg.forEach(node -> node.register());
    }
}
