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

    @TempDir
    Path dir;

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
        assertEquals(DockerTestImages.ALL_PACKAGES, DockerTestImages.packages(projects.iterator().next()));
        assertTrue(tar.isFile(), "the scanned tar is kept without docker.deleteTar");
    }

    @Test
    void baseImageExclusionLeavesOutTheUnchangedBasePackages() throws Exception {
        Set<String> withoutBase = new TreeSet<>(DockerTestImages.ALL_PACKAGES);
        withoutBase.remove("DEBIAN base-files 12.4");
        File tar = DockerTestImages.saveTar(dir.toFile(), true);
        // by the label the base image set, and by the instructions after the Dockerfile's FROM
        assertEquals(withoutBase, DockerTestImages.packages(scan(tar, "docker.excludeBaseImage", "true",
                "docker.excludeBaseImageLabel", "base=yes").iterator().next()));
        assertEquals(withoutBase, DockerTestImages.packages(scan(tar, "docker.excludeBaseImage", "true",
                "docker.dockerfilePath", DockerTestImages.resource("Dockerfile").getPath()).iterator().next()));
    }

    @Test
    void imageWithoutLayersIsPassedOver() throws Exception {
        assertTrue(scan(DockerTestImages.saveTar(dir.toFile(), false)).isEmpty());
    }
}
