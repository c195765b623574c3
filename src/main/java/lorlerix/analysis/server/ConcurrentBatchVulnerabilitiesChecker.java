package lorlerix.analysis.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import com.google.common.collect.Lists;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.client.LorlerixService;

/**
 * Checks a project's dependencies for vulnerabilities in batches, each batch sent at the same
 * time on its own client, and merges the answers into one result.
 */
public class ConcurrentBatchVulnerabilitiesChecker {

    private static final int MAX_THREADS = 4;

    private final Supplier<LorlerixService> serviceFactory;
    private final String apiKey;
    private final String userKey;

    public ConcurrentBatchVulnerabilitiesChecker(Supplier<LorlerixService> serviceFactory, String apiKey, String userKey) {
        this.serviceFactory = serviceFactory;
        this.apiKey = apiKey;
        this.userKey = userKey;
    }

    /**
     * Throws OrganizationEUANotEnabledException when the service answers that the analysis is not
     * enabled for the organization; any other failure of a batch fails the whole check.
     */
    public CheckVulnerabilitiesResult check(AgentProjectInfo project, int maxDepsPerBatch) {
        List<List<DependencyInfo>> batches = Lists.partition(project.getDependencies(), maxDepsPerBatch);
        CheckVulnerabilitiesResult result = new CheckVulnerabilitiesResult();
        if (batches.isEmpty()) {
            return result;
        }
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(batches.size(), MAX_THREADS));
        try {
            List<Future<CheckVulnerabilitiesResult>> futures = new ArrayList<>();
            for (List<DependencyInfo> batch : batches) {
                futures.add(executor.submit(() -> checkBatch(project, batch)));
            }
            for (Future<CheckVulnerabilitiesResult> future : futures) {
                merge(result.getSha1ToVulnerabilitiesMap(), future.get().getSha1ToVulnerabilitiesMap());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("vulnerability check interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE.equals(cause.getMessage())) {
                throw new FSAgentServer.OrganizationEUANotEnabledException(cause.getMessage());
            }
            throw new IllegalStateException("vulnerability check failed: " + cause.getMessage(), cause);
        } finally {
            executor.shutdownNow();
        }
        return result;
    }

    private CheckVulnerabilitiesResult checkBatch(AgentProjectInfo project, List<DependencyInfo> batch) throws Exception {
        FSAgentServer.printCheckVulRequestBatchToFile(batch);
        AgentProjectInfo batchProject = new AgentProjectInfo();
        batchProject.setCoordinates(project.getCoordinates());
        batchProject.setProjectSetupStatus(project.getProjectSetupStatus());
        batchProject.setDependencies(new ArrayList<>(batch));
        return serviceFactory.get().checkVulnerabilities(apiKey, userKey, List.of(batchProject));
    }

    private static void merge(Map<String, Collection<VulnerabilityInfo>> into, Map<String, Collection<VulnerabilityInfo>> batchResult) {
        batchResult.forEach((sha1, vulnerabilities) ->
                into.computeIfAbsent(sha1, k -> new HashSet<>()).addAll(vulnerabilities));
    }
}
