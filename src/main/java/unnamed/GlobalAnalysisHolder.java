package unnamed;

import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Holds a GlobalAnalysisResult together with whether it was updated and whether that was forced.
 */
public final class GlobalAnalysisHolder {
    public final boolean updated;
    public final boolean forced;
    public final GlobalAnalysisResult result;

    public GlobalAnalysisHolder(boolean updated, boolean forced, GlobalAnalysisResult result){
        this.updated=updated;
        this.forced = forced;
        this.result=result;
    }
}
