package org.lorlerix.agent.utils.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.config.FSAConfigurationManager;

class DockerImageTarScanTest {

    static final Set<String> ALL_PACKAGES = Set.of("DEBIAN base-files 12.4", "DEBIAN libc6 2.36-9+deb12u3",
            "DEBIAN curl 7.88.1-10", "ALPINE musl 1.2.4-r2", "ALPINE busybox 1.36.1-r5");

    @TempDir
    Path dir;

    static Set<String> packages(AgentProjectInfo project) {
        Set<String> packages = new TreeSet<>();
        project.getDependencies().forEach(p -> packages.add(p.getDependencyType() + " " + p.getArtifactId() + " " + p.getVersion()));
        return packages;
    }

    private Collection<AgentProjectInfo> scan(File tar, String... settings) {
        Map<String, Object> props = new HashMap<>();
        props.put("d", tar.getPath());
        props.put("docker.scanTarFiles", "true");
        for (int i = 0; i < settings.length; i += 2) {
            props.put(settings[i], settings[i + 1]);
        }
        return DockerUtils.scanDockerImageTars(new FSAConfigurationManager(props));
    }

    @Test
    void imageTarGivesItsSystemPackages() throws Exception {
        File tar = DockerTestImages.saveTar(dir.toFile(), true);
        Collection<AgentProjectInfo> projects = scan(tar);
        assertEquals(1, projects.size());
        assertEquals(ALL_PACKAGES, packages(projects.iterator().next()));
        assertTrue(tar.isFile(), "the scanned tar is kept without docker.deleteTar");
    }

    @Test
    void baseImageExclusionLeavesOutTheUnchangedBasePackages() throws Exception {
        Set<String> withoutBase = new TreeSet<>(ALL_PACKAGES);
        withoutBase.remove("DEBIAN base-files 12.4");
        File tar = DockerTestImages.saveTar(dir.toFile(), true);
        // by the label the base image set, and by the instructions after the Dockerfile's FROM
        assertEquals(withoutBase, packages(scan(tar, "docker.excludeBaseImage", "true",
                "docker.excludeBaseImageLabel", "base=yes").iterator().next()));
        assertEquals(withoutBase, packages(scan(tar, "docker.excludeBaseImage", "true",
                "docker.dockerfilePath", DockerTestImages.resource("Dockerfile").getPath()).iterator().next()));
    }

    @Test
    void imageWithoutLayersIsPassedOver() throws Exception {
        assertTrue(scan(DockerTestImages.saveTar(dir.toFile(), false)).isEmpty());
    }
}
