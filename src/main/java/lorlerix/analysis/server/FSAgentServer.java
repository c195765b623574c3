/*
 * Sends dependencies to the service and turns its vulnerability answer into per-SHA-1 results.
 * send and sendCheckVulnerabilities clone the project info, check the dependencies in batches of
 * MAX_DEPS_PER_BATCH through ConcurrentBatchVulnerabilitiesChecker, and log the result. getResult
 * then regroups that result. It first merges in place the vulnerabilities reported under two other
 * keys, the additional SHA-1 and the full hash, onto each dependency's own SHA-1. Two static sets
 * record which SHA-1s gained vulnerabilities this way, so the results can be flagged.
 * sendDependencies and getOffline instead post or build an inventory update for the same
 * dependencies.
 */
package lorlerix.analysis.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;

import unnamed.AgentProjectInfoExclusionStrategy;

import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Sends dependencies to the LorleRix service, both as an inventory update and as a batched
 * vulnerability check. It then maps the returned vulnerabilities back onto dependency SHA-1s,
 * including matches found through the additional SHA-1 or the full hash.
 */
public class FSAgentServer extends VulnerabilitiesChecker {
	private AgentProjectInfo agentProjectInfo;
	private LorlerixService lorlerixService;

	/**
	 * Used both for inventory updates and for the vulnerability checker.
	 */
	private String apiKey;
	/**
	 * Passed only to the vulnerability checker; it stays null when the three-argument constructor
	 * is used.
	 */
	private String userKey;
	/**
	 * Null unless setDumpFileName is called; when set, logResults writes every check result there
	 * as well.
	 */
	private String dumpFile;
	private static final ViaLogger viaLogger = ViaLogger.getInstance();

	/**
	 * These two sets are static, so all instances and threads share them. Each getResult call
	 * clears and refills them, so the flags reflect only the most recent call.
	 */
	private static Set<String> dependencySha1AddedVulByAdditionalSha1 = new HashSet<>();
	private static Set<String> dependencySha1AddedVulByFullHash = new HashSet<>();

	public static final String EUA_NOT_ENABLED_EXCEPTION_MESSAGE = "Server error: VIA is not Enabled in this Organization";
	public static final String PROJECT_URL_PREFIX = "/Wss/WSS.html#!project;id=";
	private static final String APP_URL = "https://saas.whitesourcesoftware.com";

	private static final int MAX_DEPS_PER_BATCH = 50;

	public static final String CHECK_VUL_REQUEST_JSON = "app_requests/request_{0}_sha1s.json";
	public static final String CHECK_VUL_RESULT_JSON = "app_full.json";



	private static final String ADDITIONAL_SHA1 = "additionalSha1";
	private static final String FULL_HASH = "fullHash";


	public FSAgentServer(AgentProjectInfo info, LorlerixService service, String key) {
		this.agentProjectInfo = info;
		this.lorlerixService = service;
		this.apiKey = key;
	}

	public FSAgentServer(AgentProjectInfo info, LorlerixService service, String key, String userKey) {
		this(info, service, key);
		this.userKey = userKey;
	}

	public static AnalysisVulnerabilityElements getResult(Collection<DependencyInfo> allDependencies, CheckVulnerabilitiesResult checkVulResult, Utils utils) {
		// The first dependency in each SHA-1 group supplies the artifact id, version, path and
		// additional SHA-1 for every vulnerability under that SHA-1.
		Map<String, List<DependencyInfo>> sha1ToDeps = utils.groupBySha1(allDependencies);
		// Must run before the loop, because it adds entries under each dependency's own SHA-1 and
		// fills the static flag sets read below.
		Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities = addActualSha1sOfHashTypes(allDependencies, checkVulResult, utils);

		AnalysisVulnerabilityElements result = new AnalysisVulnerabilityElements();
		for (String sha1 : sha1ToVulnerabilities.keySet()) {
			Collection<AnalysisLibVulnerability> vulnerabilities = new HashSet<>();
			for (VulnerabilityInfo vulnerabilityInfo : sha1ToVulnerabilities.get(sha1)) {
				List<DependencyInfo> dependencies = sha1ToDeps.get(sha1);
				// Keys that no dependency carries as its own SHA-1 are skipped; typically these
				// are additional-SHA-1 or full-hash keys whose vulnerabilities were already copied
				// to the matching dependency's SHA-1.
				if (dependencies == null || dependencies.size() <= 0) {
					continue;
				}
				DependencyInfo dependencyInfo = dependencies.iterator().next();
				String artifactId = dependencyInfo.getArtifactId();
				String version = dependencyInfo.getVersion();
				String systemPath = dependencyInfo.getSystemPath();
				String additionalSha1 = dependencyInfo.getAdditionalSha1();

				AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability(sha1, artifactId, version, additionalSha1);
				vulnerability.setVulnerabilityAndCheckAllowList(vulnerabilityInfo.getName());
				vulnerability.setVulnerabilitySystemPath(systemPath);

				Collection<VulnerableEntity> entities = vulnerabilityInfo.getVulnerableEntities();
				Collection<VulnerableElement> newElements = new LinkedList<>();
				// Entities take precedence. With no entities, each plain element name becomes an
				// entity with -1 in both numeric fields.
				if (entities.size() > 0) {
					newElements = getNewElements(entities);
					vulnerability.setElements(newElements);
					vulnerabilities.add(vulnerability);
				} else {
					for (String element : vulnerabilityInfo.getElements()) {
						VulnerableEntity vulnerableEntity = new VulnerableEntity(element, -1, -1);
						newElements.add(new VulnerableElement(vulnerableEntity));
						vulnerability.setElements(newElements);
						vulnerabilities.add(vulnerability);
					}
				}
				vulnerability.setElements(newElements);
				vulnerabilities.add(vulnerability);
				// The flags come from the static sets filled during addActualSha1sOfHashTypes for
				// this same call.
				markIfByAdditionalSha1(vulnerability);
				markIfByFullHash(vulnerability);
			}
			// A SHA-1 is put in the result only when at least one of its vulnerabilities had a
			// matching dependency.
			if (vulnerabilities.size() > 0) {
				result.getSha1ToElements().put(sha1, vulnerabilities);
			}
		}
		return result;
	}

	private static void markIfByAdditionalSha1(AnalysisLibVulnerability vulnerability) {
		if (dependencySha1AddedVulByAdditionalSha1.contains(vulnerability.getSha1())) {
			vulnerability.setAddedByAdditionalSha1(true);
		}
	}

	private static void markIfByFullHash(AnalysisLibVulnerability vulnerability) {
		if (dependencySha1AddedVulByFullHash.contains(vulnerability.getSha1())) {
			vulnerability.setAddedByFullHash(true);
		}
	}

	private static Map<String, Collection<VulnerabilityInfo>> addActualSha1sOfHashTypes(Collection<DependencyInfo> allDependencies, CheckVulnerabilitiesResult checkVulResult, Utils utils) {

		Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities = checkVulResult.getSha1ToVulnerabilitiesMap();

		// The additional-SHA-1 pass runs first, so the full-hash pass also sees the entries that
		// pass merged in.
		for (String hashType: Arrays.asList(ADDITIONAL_SHA1, FULL_HASH)) {
			addActualSha1sOfHashType(allDependencies, utils, sha1ToVulnerabilities, hashType);
		}

		return sha1ToVulnerabilities;
	}

	private static void addActualSha1sOfHashType(Collection<DependencyInfo> allDependencies, Utils utils, Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities, String hashType) {
		Map<String, List<DependencyInfo>> hashToDeps = getHashToDependencyInfo(allDependencies, utils, hashType);

		// The map is null only for an unrecognised hash type; both types listed above always build
		// one.
		if (hashToDeps != null) {
			// Clearing here drops the flags left by any earlier call before this pass records new
			// ones.
			clearDependencySha1AddedVulByHashType(hashType);
			Map<String, Collection<VulnerabilityInfo>> actualSha1ToVulnerabilities = collectActualSha1ToVulnerabilityInfos(sha1ToVulnerabilities,
										hashType, hashToDeps);

			// Merging happens only after collection, because adding keys while collect streams
			// over this same map would modify the map during its own iteration.
			mergeActualSha1ToVulnerabilityInfos(sha1ToVulnerabilities, actualSha1ToVulnerabilities);
		}
	}

	private static void mergeActualSha1ToVulnerabilityInfos(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities,Map<String, Collection<VulnerabilityInfo>> actualSha1ToVulnerabilities) {
		actualSha1ToVulnerabilities.forEach( (key, vulnerabilityInfos) -> {
			// When the SHA-1 already has vulnerabilities, the two collections are joined as a set
			// union; otherwise the collected collection is stored as it is.
			sha1ToVulnerabilities.merge(key, vulnerabilityInfos, FSAgentServer::unionOfVulnerabilityInfos);
		});
	}

	private static Set<VulnerabilityInfo> unionOfVulnerabilityInfos(Collection<VulnerabilityInfo> vulnerabilityInfos1, Collection<VulnerabilityInfo> vulnerabilityInfos2){
		return Sets.union(new HashSet<>(vulnerabilityInfos1), new HashSet<>(vulnerabilityInfos2));
	}

	private static Map<String, Collection<VulnerabilityInfo>> collectActualSha1ToVulnerabilityInfos(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities, String hashType, Map<String, List<DependencyInfo>> hashToDeps) {
		Map<String, Collection<VulnerabilityInfo>> actualSha1ToVulnerabilities = new HashMap<>();

		// Empty entries are skipped. putAll means that when two hashes lead to the same actual
		// SHA-1, the hash iterated later replaces the earlier one's collection in this map.
		sha1ToVulnerabilities.entrySet().stream()
				.filter(x -> !x.getValue().isEmpty())
				.forEach(entry ->
								actualSha1ToVulnerabilities.putAll(getActualSha1ToVulnerabilityInfos(hashType, hashToDeps, entry.getKey(),
										entry.getValue())));
		return actualSha1ToVulnerabilities;
	}

	private static Map<String, Collection<VulnerabilityInfo>> getActualSha1ToVulnerabilityInfos(String hashType, Map<String, List<DependencyInfo>> hashToDeps,
																								String hash, Collection<VulnerabilityInfo> vulnerabilityInfos) {
		Map<String, Collection<VulnerabilityInfo>> actualSha1ToVulnerabilities = new HashMap<>();

		// Example for the additional-SHA-1 pass: the service reports key X, and dependency D has
		// sha1 S and additionalSha1 X. D is grouped under X, so S is mapped to X's vulnerabilities
		// and S is flagged.
		if (hashToDeps.containsKey(hash)) {
			for (DependencyInfo dependencyInfo : hashToDeps.get(hash)) {
				// The map also holds each dependency under its own sha1: that match is not one by additional sha1.
				if (ADDITIONAL_SHA1.equals(hashType) && !hash.equals(dependencyInfo.getAdditionalSha1())) {
					continue;
				}
				String actualSha1 = getActualSha1(hashType, dependencyInfo);
				// Every dependency under one hash gets the same collection, so putIfAbsent only
				// skips repeats of an actual SHA-1.
				actualSha1ToVulnerabilities.putIfAbsent(actualSha1, vulnerabilityInfos);
				updateDependencySha1AddedVulByHashType(hashType, actualSha1);
			}
		}
		return actualSha1ToVulnerabilities;
	}

	private static String getActualSha1(String hashType, DependencyInfo dependencyInfo) {
		// For the full-hash pass the dependency's own SHA-1 is returned unchanged, even when it is
		// null.
		String actualSha1 = dependencyInfo.getSha1();
		if (ADDITIONAL_SHA1.equals(hashType)) {
			// The fallback value equals the hash key, because the caller already required the two
			// to match. The entry is therefore merged back onto its own key.
			if (actualSha1 == null) {
				actualSha1 = dependencyInfo.getAdditionalSha1();
				viaLogger.log("Vulnerability in library without sha1. additional sha1: " + dependencyInfo.getAdditionalSha1());
			}
		}
		return actualSha1;
	}

	private static void updateDependencySha1AddedVulByHashType(String hashType, String actualSha1) {

		if (ADDITIONAL_SHA1.equals(hashType)) {
			dependencySha1AddedVulByAdditionalSha1.add(actualSha1);
		} else if (FULL_HASH.equals(hashType)) {
			dependencySha1AddedVulByFullHash.add(actualSha1);
		}
	}

	private static Map<String, List<DependencyInfo>> getHashToDependencyInfo(Collection<DependencyInfo> allDependencies, Utils utils, String hashType) {
		Map<String, List<DependencyInfo>> hashToDeps = null;

		if (FULL_HASH.equals(hashType)) {
			Map<String, List<DependencyInfo>> fullHash = new HashMap<>();
			// groupByFullHashRecursive fills the map passed to it rather than returning one.
			utils.groupByFullHashRecursive(allDependencies, fullHash);
			hashToDeps =  fullHash;
		} else if (ADDITIONAL_SHA1.equals(hashType)) {
			// Grouping by SHA-1 also places each dependency under its own sha1, which is why the
			// caller filters matches by additional SHA-1.
			hashToDeps =  utils.groupBySha1(allDependencies);
		}
		return hashToDeps;
	}

	private static void clearDependencySha1AddedVulByHashType(String hashType) {
		if (ADDITIONAL_SHA1.equals(hashType)) {
			dependencySha1AddedVulByAdditionalSha1.clear();
		} else if (FULL_HASH.equals(hashType)) {
			dependencySha1AddedVulByFullHash.clear();
		}
	}

	private static Collection<VulnerableElement> getNewElements(Collection<VulnerableEntity> entities) {
		Collection<VulnerableElement> newElements = new LinkedList<>();
		for (VulnerableEntity entity : entities) {
			newElements.add(new VulnerableElement(entity));
		}
		return newElements;
	}

	private static AgentProjectInfo jsonClone(AgentProjectInfo agentProjectInfo) {
		// A JSON round trip with the exclusion strategy produces a separate object of the same
		// class. The dependency list is copied on its own through Utils and set on the clone
		// afterwards.
		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new AgentProjectInfoExclusionStrategy()).create();
		List<DependencyInfo> dependencies = Utils.copyDependencies(agentProjectInfo.getDependencies());
		final AgentProjectInfo info = gson.fromJson(gson.toJson(agentProjectInfo), agentProjectInfo.getClass());
		info.setDependencies(dependencies);
		return info;
	}

	static <T extends Serializable> T clone(T original) {
		// A deep copy through Java serialization. The unchecked cast holds because the copy has
		// the same runtime class as the original.
		return (T) SerializationUtils.clone(original);
	}

	@SneakyThrows
	public UpdateInventoryResult sendDependencies(List<DependencyInfo> dependencies, String tag, String projectName) {
		List<AgentProjectInfo> agentProjectInfos = getAgentProjectInfos(dependencies, projectName);
		UpdateInventoryResult updateInventoryResult = lorlerixService.update(apiKey, tag, "1.0", agentProjectInfos);
		Map<String, String> projectNamesToIds = updateInventoryResult.getProjectNamesToIds();
		// Only the first name-to-id entry is printed; an empty map makes next() throw
		// NoSuchElementException, which escapes the method.
		Map.Entry<String, String> entry = projectNamesToIds.entrySet().iterator().next();
		// The project link is the fixed application address, then PROJECT_URL_PREFIX, then the
		// returned project id.
		String url = APP_URL + PROJECT_URL_PREFIX + entry.getValue();
		final String msg = "Project name: " + entry.getKey() + " URL: " + url;
		System.out.println(msg);
		ViaLogger.getInstance().log(msg);
		return updateInventoryResult;
	}

	private List<AgentProjectInfo> getAgentProjectInfos(List<DependencyInfo> dependencies, String projectName) {
		List<AgentProjectInfo> agentProjectInfos = new ArrayList<>();
		// The list holds two projects: a new one with these dependencies, an empty group id,
		// projectName and version "1.0", followed by this instance's own agentProjectInfo.
		AgentProjectInfo info = new AgentProjectInfo();
		agentProjectInfos.add(info);
		info.setDependencies(dependencies);
		info.setCoordinates(new Coordinates("", projectName, "1.0"));
		agentProjectInfos.add(agentProjectInfo);
		// Setting the status after the add still applies, because the list holds a reference to
		// the same object.
		info.setProjectSetupStatus(ProjectSetupStatus.SUCCESS);
		return agentProjectInfos;
	}

	public UpdateInventoryRequest getOffline(List<DependencyInfo> dependencies, String tag, String projectName) {
		// Builds the same two-project list as sendDependencies, but returns the request instead of
		// sending it, with null for the last two arguments.
		return lorlerixService.offlineUpdate(apiKey, tag, "1.0", getAgentProjectInfos(dependencies, projectName), null, null);
	}

	@Override
	public AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencies) {
		return sendCheckVulnerabilities(dependencies, new Utils());
	}

	public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencies, Utils utils) {
		CheckVulnerabilitiesResult checkVulResult = getCheckVulnerabilitiesResult(dependencies);
		logResults(checkVulResult);
		return getResult(dependencies, checkVulResult, utils);
	}

	@SneakyThrows
	private void logResults(CheckVulnerabilitiesResult checkVulResult) {
		// The result always goes to CHECK_VUL_RESULT_JSON through the logger. The dump file, when
		// set, is overwritten with pretty-printed JSON, since FileWriter truncates it.
		ViaLogger.getInstance().logToFile(checkVulResult, CHECK_VUL_RESULT_JSON);
		if (dumpFile != null) { // save results to the dump file
			try (Writer writer = new FileWriter(dumpFile)){
				final Gson gson = new GsonBuilder().setPrettyPrinting().create();
				gson.toJson(checkVulResult, writer);
			}
		}
	}

	private CheckVulnerabilitiesResult getCheckVulnerabilitiesResult(Collection<DependencyInfo> dependencies) {
		// The method reference lets the checker obtain a cloned service for its batches instead of
		// sharing this one.
		ConcurrentBatchVulnerabilitiesChecker concurrentBatchVulnerabilitiesChecker = new ConcurrentBatchVulnerabilitiesChecker(lorlerixService::cloneLorlerixService, apiKey, userKey);
		// Working on a clone leaves the instance's own project info and its dependency list
		// untouched.
		AgentProjectInfo clone = jsonClone(agentProjectInfo);
		clone.setDependencies(Lists.newArrayList(dependencies));
		// Dependencies are sent in batches of at most MAX_DEPS_PER_BATCH, for example 120
		// dependencies go as 50, 50 and 20.
		return concurrentBatchVulnerabilitiesChecker.check(clone, MAX_DEPS_PER_BATCH);
	}

	public void setDumpFileName(String fileName) {
		this.dumpFile = fileName;
	}

	static void printCheckVulRequestBatchToFile(List<DependencyInfo> dependencies) {
		// Only the SHA-1s of the batch are written, in batch order.
		List<String> ids = dependencies.stream()
										.map(DependencyInfo::getSha1)
										.collect(Collectors.toList());

		String currentTime = Long.valueOf(new Date().getTime()).toString();
		// The time is passed as a String, so MessageFormat inserts it without digit grouping;
		// 12345 gives "app_requests/request_12345_sha1s.json".
		String fileName = MessageFormat.format(CHECK_VUL_REQUEST_JSON, currentTime);
		ViaLogger.getInstance().logToFile(ids, fileName);
	}

	/**
	 * Thrown when the service answers that effective-usage analysis is not enabled for the
	 * organization (EUA_NOT_ENABLED_EXCEPTION_MESSAGE).
	 */
	public static class OrganizationEUANotEnabledException extends RuntimeException {
		public OrganizationEUANotEnabledException(String message) {
			super(message);
		}
	}
}
