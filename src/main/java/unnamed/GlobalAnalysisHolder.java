package unnamed;

import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Holds a GlobalAnalysisResult together with whether an entry was confirmed (found) and whether
 * one failed.
 */
public final class GlobalAnalysisHolder {
    public final boolean found;
    public final boolean failed;
    public final GlobalAnalysisResult result;

    public GlobalAnalysisHolder(boolean found, boolean failed, GlobalAnalysisResult result){
        this.found=found;
        this.failed = failed;
        this.result=result;
    }
}
