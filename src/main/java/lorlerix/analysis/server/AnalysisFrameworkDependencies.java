/*
 * Loads group:artifact pairs from a text file into a map, then picks out the SHA-1s of the
 * dependencies whose group and artifact both appear in it. readFrameworksFile has to run before
 * the first getFrameworkClasses call. The SHA-1 set is built once and cached, so pairs read after
 * that call never reach it.
 */
package lorlerix.analysis.server;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.StringSet;

import lorlerix.analysis.utils.ViaLogger;

public class AnalysisFrameworkDependencies {
    /**
     * Maps each group id to the artifact ids listed with it. Only readFrameworksFile fills it, and
     * nothing ever clears it.
     */
    private  final Map<String, Set<String>> frameworkGroupIdToArtifactId = new HashMap<>();
    /**
     * Null until the first getFrameworkClasses call; after that, the same set is returned whatever
     * collection is passed.
     */
    private StringSet frameworkSha1s;
    private static final ViaLogger viaLogger = ViaLogger.getInstance();

    public static final String FRAMEWORKS_DEBUG_LOG_FILENAME = "frameworks.txt";

    /**
     * Only the first call looks at allDependencies; every later call returns the cached set
     * unchanged.
     */
    public StringSet getFrameworkClasses(Collection<DependencyInfo> allDependencies) {
        if (frameworkSha1s == null) {
            initializeFrameworkSha1s(allDependencies);
        }
        return frameworkSha1s;
    }

    private void initializeFrameworkSha1s(Collection<DependencyInfo> allDependencies)  {
        StringSet frameworkSha1s = new StringSet();
        for (DependencyInfo dependency : allDependencies) {
            // Both ids must match, so a line "g:a" selects only artifact a within group g, not
            // other artifacts of g.
            if (frameworkGroupIdToArtifactId.containsKey(dependency.getGroupId()) &&
                    frameworkGroupIdToArtifactId.get(dependency.getGroupId()).contains(dependency.getArtifactId())) {
                String sha1 = dependency.getSha1();
                frameworkSha1s.values.add(sha1);
            }
        }
        // The field is assigned only after the loop finishes.
        this.frameworkSha1s = frameworkSha1s;
    }



    @SneakyThrows
    public void readFrameworksFile(File frameworksFile) {
        //  using try-with-resources statement
        try (BufferedReader bufferedReader = Files.newBufferedReader(frameworksFile.toPath(), StandardCharsets.UTF_8)) {
            String line = bufferedReader.readLine();

            while (line != null) {
                // Every line is logged, including blank lines and lines without a colon, before
                // the filter below.
                viaLogger.log(line, FRAMEWORKS_DEBUG_LOG_FILENAME); // for file debugging


                if (StringUtils.isNotBlank(line) && line.contains(":")) {
                    // The limit -1 keeps trailing empty fields, so "g:" gives groupId "g" and
                    // artifactId "". Anything after a second colon is ignored, so "g:a:1.0"
                    // records g with a.
                    String[] artifacts = line.split(":", -1);
                    String groupId = artifacts[0];
                    String artifactId = artifacts[1];

                    // The first artifact seen for a group creates that group's set; duplicate
                    // artifacts collapse in the HashSet.
                    if (!frameworkGroupIdToArtifactId.containsKey(groupId)) {
                        frameworkGroupIdToArtifactId.put(groupId, new HashSet<>());
                    }
                    frameworkGroupIdToArtifactId.get(groupId).add(artifactId);
                }
                line = bufferedReader.readLine();
            }
        }
    }
}
