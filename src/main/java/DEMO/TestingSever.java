/*
 * Takes a ready-made vulnerability result from the db file instead of matching a JSON database,
 * and hands it to FSAgentServer.getResult together with the dependencies and the Utils. The
 * inherited send still creates the Utils and calls this class's sendCheckVulnerabilities. The file
 * is first parsed with Gson as a CheckVulnerabilitiesResult. If that gives null or an empty map,
 * the same file is parsed again as AnalysisVulnerabilityElements and converted: each
 * AnalysisLibVulnerability becomes a VulnerabilityInfo, and each VulnerableElement becomes a
 * VulnerableEntity.
 */
package DEMO;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.FileReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class TestingSever extends DemoServerProjInfo {

    @Override
    public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencies, Utils utils) {
       // The db file is read, and possibly read twice, on every call.
       return FSAgentServer.getResult(dependencies, getCheckVulnerabilitiesResult(), utils);
    }

    private CheckVulnerabilitiesResult getCheckVulnerabilitiesResult() {
        // A missing or malformed file gives null here instead of throwing, because
        // readDbFile catches every exception.
        CheckVulnerabilitiesResult result = (CheckVulnerabilitiesResult) readDbFile(db,
                CheckVulnerabilitiesResult.class);
        // fall back to reading the file as analysis elements and converting them
        if (result == null || result.getSha1ToVulnerabilitiesMap().size() == 0) {
            AnalysisVulnerabilityElements serverElements =(AnalysisVulnerabilityElements) readDbFile(db,
                    AnalysisVulnerabilityElements.class);
            return convertVulnerabilityElementsToResults(serverElements);
        }
        return result;
    }

    /**
     * SHA-1 keys are kept unchanged; only each key's collection is converted.
     */
    private CheckVulnerabilitiesResult convertVulnerabilityElementsToResults(AnalysisVulnerabilityElements elements) {
        Map<String, Collection<VulnerabilityInfo>> map = new HashMap<>();
        for (Map.Entry<String, Collection<AnalysisLibVulnerability>> entry : elements.getSha1ToElements().entrySet()) {
            map.put(entry.getKey(), convertToVulnerabilityInfos(entry.getValue()));
        }
        return new CheckVulnerabilitiesResult(map);
    }

    /**
     * Each library vulnerability yields one VulnerabilityInfo, named by getVulnerability, that
     * carries both the bare element names and the full entities built from the same element set.
     */
    private Collection<VulnerabilityInfo> convertToVulnerabilityInfos(Collection<AnalysisLibVulnerability> libVulnerabilities) {
        Set<VulnerabilityInfo> infos = new HashSet<>();
        for (AnalysisLibVulnerability elem : libVulnerabilities) {
            Set<VulnerableElement> vulElements = elem.getElements();
            String sVul = elem.getVulnerability();

            VulnerabilityInfo info = new VulnerabilityInfo();
            info.setName(sVul);
            info.setElements(convertToElements(vulElements));
            info.setVulnerableEntities(convertToVulnerableEntities(vulElements));
            infos.add(info);
        }

        return infos;
    }

    /**
     * Copies the element name, line range, namespace, class name, method and extra data, so no
     * field of the VulnerableElement is lost in the conversion.
     */
    private Collection<VulnerableEntity> convertToVulnerableEntities(Set<VulnerableElement> vulnerableElements) {
        Set<VulnerableEntity> entities = new HashSet<>();
        for (VulnerableElement element : vulnerableElements) {
            String e = element.getElement();
            int startLine = element.getStartLine();
            int endLine = element.getEndLine();
            VulnerableEntity vulnerableEntity = new VulnerableEntity(e, startLine, endLine);
            vulnerableEntity.setNamespace(element.getNamespace());
            vulnerableEntity.setClassName(element.getClassName());
            vulnerableEntity.setMethod(element.getMethod());
            vulnerableEntity.setExtraData(element.getExtraData());
            entities.add(vulnerableEntity);
        }
        return entities;
    }

    private Set<String> convertToElements(Set<VulnerableElement> elements) {
        // Only the names are kept, and identical names collapse into one entry of the set.
        return elements.stream().map(VulnerableElement::getElement).collect(Collectors.toSet());

    }


    /**
     * Returns Object so one reader serves both target types, and each caller casts the result. Any
     * exception, whether the file is missing, cannot be read or holds malformed JSON, is logged as
     * a warning and becomes null, which getCheckVulnerabilitiesResult takes as the cue for its
     * fallback.
     */
    public Object readDbFile(String dbPath, Class classType) {
        Object elements;
        try (Reader reader = new FileReader(dbPath);
             JsonReader jsonReader = new JsonReader(reader)) {
            elements = new Gson().fromJson(jsonReader, classType);
        } catch (Exception e) {
            elements = null;
            ViaLogger.getInstance().warn("invalid json null serverElements:" + e.getMessage());
        }
        return elements;
    }

}
