package lorlerix.analysis.utils;

import java.util.HashMap;
import java.util.Map;

import lorlerix.via.api.vulnerability.mapping.CVE;

/**
 * Timings and counts of one analysis run, written to metadata.json. The start times (fields
 * ending in "Start") are left out of the file; the durations are in seconds.
 */
public class AnalysisMetadata {

    private String appPath;
    private PreciseAlgorithm preciseAlgorithm;

    private long scanStart;
    private double totalScanSeconds;
    private long elementsQueryStart;
    private double elementsQuerySeconds;
    private long roughAnalysisStart;
    private double roughAnalysisSeconds;
    private long roughPreprocessStart;
    private double roughPreprocessSeconds;
    private long preciseAnalysisStart;
    private double preciseAnalysisSeconds;

    private final Map<CVE, Long> cveRoughStart = new HashMap<>();
    private final Map<CVE, Double> cveRoughSeconds = new HashMap<>();
    private final Map<CVE, Long> cvePreciseStart = new HashMap<>();
    private final Map<CVE, Double> cvePreciseSeconds = new HashMap<>();

    private final Map<CVE, Integer> greenShields = new HashMap<>();
    private final Map<CVE, Integer> roughTraces = new HashMap<>();
    private final Map<CVE, Integer> preciseTraces = new HashMap<>();

    private static double secondsSince(long start) {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public synchronized void setPreciseAlgorithm(PreciseAlgorithm preciseAlgorithm) {
        this.preciseAlgorithm = preciseAlgorithm;
    }

    public void startScan() {
        scanStart = System.currentTimeMillis();
    }

    public void endScan() {
        totalScanSeconds = secondsSince(scanStart);
    }

    public double getTotalScanSeconds() {
        return totalScanSeconds;
    }

    public void startElementsQuery() {
        elementsQueryStart = System.currentTimeMillis();
    }

    public void endElementsQuery() {
        elementsQuerySeconds = secondsSince(elementsQueryStart);
    }

    public void startRoughAnalysis() {
        roughAnalysisStart = System.currentTimeMillis();
    }

    public void endRoughAnalysis() {
        roughAnalysisSeconds = secondsSince(roughAnalysisStart);
    }

    public void startRoughPreprocess() {
        roughPreprocessStart = System.currentTimeMillis();
    }

    public void endRoughPreprocess() {
        roughPreprocessSeconds = secondsSince(roughPreprocessStart);
    }

    public void startPreciseAnalysis() {
        preciseAnalysisStart = System.currentTimeMillis();
    }

    public void endPreciseAnalysis() {
        preciseAnalysisSeconds = secondsSince(preciseAnalysisStart);
    }

    public synchronized void startCveRough(CVE cve) {
        cveRoughStart.put(cve, System.currentTimeMillis());
    }

    public synchronized void endCveRough(CVE cve) {
        cveRoughSeconds.put(cve, secondsSince(cveRoughStart.getOrDefault(cve, System.currentTimeMillis())));
    }

    public synchronized void startCvePrecise(CVE cve) {
        cvePreciseStart.put(cve, System.currentTimeMillis());
    }

    public synchronized void endCvePrecise(CVE cve) {
        cvePreciseSeconds.put(cve, secondsSince(cvePreciseStart.getOrDefault(cve, System.currentTimeMillis())));
    }

    public synchronized void incrementGreenShield(CVE cve) {
        greenShields.merge(cve, 1, Integer::sum);
    }

    public synchronized void incrementRoughTraces(CVE cve) {
        roughTraces.merge(cve, 1, Integer::sum);
    }

    public synchronized void incrementPreciseTraces(CVE cve) {
        preciseTraces.merge(cve, 1, Integer::sum);
    }
}
