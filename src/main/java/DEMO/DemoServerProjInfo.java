/*
 * Matches a project's dependencies against a JSON vulnerability database, read from the path held
 * in db, and returns each matched dependency's SHA-1 mapped to the vulnerabilities found for it.
 * setdb must be called before send. send makes a new Utils and passes it to
 * sendCheckVulnerabilities, which indexes the dependencies by artifact id and re-reads the
 * database file. It then compares every database key with every local artifact id. Each database
 * entry holds a "versions" value and an "elements" array; every item in that array has a "type",
 * an optional "startLine" and "endLine", and a nested "elements" array of names.
 */
package DEMO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;

import lorlerix.analysis.server.VulnerabilitiesChecker;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class DemoServerProjInfo extends VulnerabilitiesChecker {
	/**
	 * Path of the JSON database; the file is read again on every call of sendCheckVulnerabilities,
	 * so edits to it show up on the next check.
	 */
	public String db;
	/**
	 * Throws when the file cannot be read, so callers must have db set to an existing file.
	 */
	protected JSONObject getVulnerabilitiesList(String fileName) {
		JSONTokener tokener;
        try (FileInputStream in = new FileInputStream(fileName)) {
            tokener = new JSONTokener(in);
            // The top-level keys of the parsed object are the vulnerable artifact ids that
            // sendCheckVulnerabilities iterates.
            return new JSONObject(tokener);
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing unchecked lets send keep a signature with no checked exception.
            throw new UncheckedIOException(e);
        }
	}

	@Override
	public void setdb(String s) {
		this.db = s;
	}

	@Override
	public AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencies) {
		// A fresh Utils per call means the artifact map holds only this call's dependencies.
		Utils utils = new Utils();
		return sendCheckVulnerabilities(dependencies,utils);
	}

	public AnalysisVulnerabilityElements  sendCheckVulnerabilities(Collection<DependencyInfo> dependencies,Utils utils) {
		utils.buildParentPathMap(dependencies);
		// The map is read only after buildParentPathMap has run on the same Utils.
		Map<String, DependencyInfo> map = utils.dependenciesByArtifactId;
		// This throws unless db points to a readable file.
		JSONObject vulListJson = getVulnerabilitiesList(this.db);
		AnalysisVulnerabilityElements result = new AnalysisVulnerabilityElements();

		Iterator<String> vulArtifactIds = vulListJson.keys();
		Iterator<String> localArtifactIds;

		while (vulArtifactIds.hasNext()) {
			// The inner iterator is recreated for each vulnerable key because an iterator cannot
			// be reset; without this only the first key would be compared with the local ids.
			localArtifactIds = map.keySet().iterator();
			String vulArtifactId = vulArtifactIds.next();
			while (localArtifactIds.hasNext()) {
				String current;
				// local and vulnerable artifact ids match when either contains the other
				if ((((current = localArtifactIds.next()).contains(vulArtifactId))) || (vulArtifactId.contains(current))) {
					DependencyInfo dependencyInfo = map.get(current);
					JSONObject localVulObj = (JSONObject) vulListJson.get(vulArtifactId);
					String localDependencyVer;
					// A dependency with no version is treated as affected; otherwise the version
					// is looked for as text inside the JSON form of "versions", not by a parsed
					// comparison.
					if ((((localDependencyVer = dependencyInfo.getVersion()) == null))
							|| (localVulObj.get("versions").toString().contains(localDependencyVer))) {

						Iterator vulnerabilityEntries = ((JSONArray) localVulObj.get("elements")).iterator();
						Collection<AnalysisLibVulnerability> libVulnerabilities = new HashSet<>();
						while (vulnerabilityEntries.hasNext()) {
							String startLine = null;
							String endLine = null;
							JSONObject elementsObj = (JSONObject) vulnerabilityEntries.next();
							String vulClassifier = elementsObj.getString("type");
							if (elementsObj.has("startLine")) {
								startLine = elementsObj.getString("startLine");
							}
							if (elementsObj.has("endLine")) {
								endLine = elementsObj.getString("endLine");
							}
							Object elements = elementsObj.get("elements");
							AnalysisLibVulnerability analysisLibVulnerability = null;
							{
								DependencyInfo matchedDependency = map.get(current);
								assert matchedDependency.getSha1() != null;
								assert !"".equals(matchedDependency.getSha1());
								assert elements instanceof JSONArray;
								Iterator<?> elementNames = ((JSONArray) elements).iterator();
								// One AnalysisLibVulnerability is made per item of the entry's
								// "elements" array, tagged with the dependency's SHA-1, artifact
								// id and version.
								analysisLibVulnerability = new AnalysisLibVulnerability(matchedDependency.getSha1(),matchedDependency.getArtifactId(),matchedDependency.getVersion());
								analysisLibVulnerability.setVulnerabilityAndCheckAllowList(vulClassifier);
								Set<VulnerableElement> vulnerableElements = new HashSet<>();
								while (elementNames.hasNext()) {
									String elementName = (String) elementNames.next();
									VulnerableEntity vulnerableEntity;
									// Line numbers are used only when both bounds are present;
									// otherwise -1, -1 marks the entity as having no line range.
									// Integer.valueOf throws NumberFormatException if a bound is
									// not a decimal integer.
									if (startLine != null && endLine != null) {
										vulnerableEntity = new VulnerableEntity(elementName, Integer.valueOf(startLine).intValue(), Integer.valueOf(endLine).intValue());
										vulnerableElements.add(new VulnerableElement(vulnerableEntity));
										continue;
									}
									vulnerableEntity = new VulnerableEntity(elementName, -1, -1);
										vulnerableElements.add(new VulnerableElement(vulnerableEntity));
								}
								analysisLibVulnerability.setElements(vulnerableElements);
							}
							libVulnerabilities.add(analysisLibVulnerability);
						}
						assert dependencyInfo.getSha1() != null;
						// If several vulnerable keys match the same dependency, their sets are joined.
						result.getSha1ToElements().computeIfAbsent(dependencyInfo.getSha1(), k -> new HashSet<>()).addAll(libVulnerabilities);
					}
				}
			}
		}
		// Empty when no database key matches any local artifact id, or no matched version passes
		// the check.
		return result;
	}



}
