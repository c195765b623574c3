package org.lorlerix.analysis.ar.nodes;

/**
 * import module [as name] / from module import member [as name]: binds name to the imported file
 * (importedFilepath; null when not found) or to its member.
 */
public class Import extends ARInvocation {
    protected String name;
    protected String module;
    protected String member;
    protected String importedFilepath;

    public String getName() {
        return name;
    }

    public String getMember() {
        return member;
    }

    public String getImportedFilepath() {
        return importedFilepath;
    }
}
