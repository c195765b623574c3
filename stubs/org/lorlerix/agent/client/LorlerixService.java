/*
 * Stand-in for the client of the product's remote service, which can't be had here.
 * It keeps the inventory in memory (each project updated gets an id), builds offline update
 * requests, and answers vulnerability checks from a local JSON file: an object whose keys are
 * library hashes (sha1, additional sha1 or full hash) and whose values are arrays of
 * {"name", "elements", "vulnerableEntities"} vulnerabilities.
 */
package org.lorlerix.agent.client;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

public class LorlerixService {

    private static final Type DB_TYPE = new TypeToken<Map<String, List<VulnerabilityInfo>>>() {}.getType();

    private final String vulnerabilitiesDb;
    private final AtomicInteger lastProjectId;

    /**
     * @param vulnerabilitiesDb the JSON file the vulnerability checks are answered from
     */
    public LorlerixService(String vulnerabilitiesDb) {
        this(vulnerabilitiesDb, new AtomicInteger());
    }

    private LorlerixService(String vulnerabilitiesDb, AtomicInteger lastProjectId) {
        this.vulnerabilitiesDb = vulnerabilitiesDb;
        this.lastProjectId = lastProjectId;
    }

    /**
     * Gives each project a new id and returns the ids by project name (the artifactId of its
     * coordinates, or "project-<id>" when it has none).
     */
    public UpdateInventoryResult update(String orgToken, String product, String productVersion, Collection<AgentProjectInfo> projects) {
        Map<String, String> projectNamesToIds = new LinkedHashMap<>();
        for (AgentProjectInfo project : projects) {
            String id = String.valueOf(lastProjectId.incrementAndGet());
            String name = project.getCoordinates() != null ? project.getCoordinates().getArtifactId() : "project-" + id;
            projectNamesToIds.put(name, id);
        }
        return new UpdateInventoryResult(projectNamesToIds);
    }

    public UpdateInventoryRequest offlineUpdate(String orgToken, String product, String productVersion,
                                                Collection<AgentProjectInfo> projects, String userKey, String requesterEmail) {
        return new UpdateInventoryRequest(orgToken, userKey, requesterEmail, product, productVersion, projects);
    }

    /**
     * Answers with the db entries whose key is the sha1, additional sha1 or full hash of a
     * dependency of the projects, at any depth.
     */
    public CheckVulnerabilitiesResult checkVulnerabilities(String orgToken, String userKey, Collection<AgentProjectInfo> projects) throws IOException {
        Map<String, List<VulnerabilityInfo>> db;
        try (Reader reader = Files.newBufferedReader(Paths.get(vulnerabilitiesDb), StandardCharsets.UTF_8)) {
            db = new Gson().fromJson(reader, DB_TYPE);
        }
        Map<String, Collection<VulnerabilityInfo>> found = new HashMap<>();
        Deque<DependencyInfo> queue = new ArrayDeque<>();
        projects.forEach(project -> queue.addAll(project.getDependencies()));
        while (!queue.isEmpty()) {
            DependencyInfo dependency = queue.poll();
            for (String hash : new String[]{dependency.getSha1(), dependency.getAdditionalSha1(), dependency.getFullHash()}) {
                if (hash != null && db != null && db.containsKey(hash)) {
                    found.put(hash, new ArrayList<>(db.get(hash)));
                }
            }
            queue.addAll(dependency.getChildren());
        }
        return new CheckVulnerabilitiesResult(found);
    }

    public LorlerixService cloneLorlerixService() {
        return new LorlerixService(vulnerabilitiesDb, lastProjectId);
    }
}
