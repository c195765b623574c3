package org.lorlerix.agent.utils.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.archive.ArchiveExtractor;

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
    void eachImageOfATarIsReadFromItsOwnEntryAndLayers() throws Exception {
        // "tool:2", first in the tar, has no base label and an installed npm package
        Path tool = dir.resolve("tool");
        Files.createDirectories(tool.resolve("app/node_modules/a"));
        Files.writeString(tool.resolve("app/package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1\"}}");
        Files.writeString(tool.resolve("app/node_modules/a/package.json"), "{\"name\":\"a\",\"version\":\"1.0.0\"}");
        List<AgentProjectInfo> projects = new ArrayList<>(scan(DockerTestImages.saveTar(dir.toFile(), true, tool.toFile()),
                "docker.excludeBaseImage", "true", "docker.excludeBaseImageLabel", "base=yes"));
        Set<String> withoutBase = new TreeSet<>(DockerTestImages.ALL_PACKAGES);
        withoutBase.remove("DEBIAN base-files 12.4");
        assertEquals(Set.of("NPM a-1.0.0.tgz 1.0.0"), DockerTestImages.packages(projects.get(0)));
        assertEquals(withoutBase, DockerTestImages.packages(projects.get(1)));
    }

    @Test
    void dockerfileLongerThanTheHistoryLeavesNothingOutAndOneWithoutOwnLayersAllSystemPackages() throws Exception {
        File tar = DockerTestImages.saveTar(dir.toFile(), true);
        Path dockerfile = Files.writeString(dir.resolve("Dockerfile"), "FROM demo/base:12\nRUN a\nRUN b\nRUN c\nRUN d\nRUN e\n");
        assertEquals(DockerTestImages.ALL_PACKAGES, DockerTestImages.packages(scan(tar, "docker.excludeBaseImage", "true",
                "docker.dockerfilePath", dockerfile.toString()).iterator().next()));
        Files.writeString(dockerfile, "FROM demo/base:12\n");
        assertTrue(scan(tar, "docker.excludeBaseImage", "true", "docker.dockerfilePath", dockerfile.toString()).iterator().next()
                .getDependencies().isEmpty());
    }

    @Test
    void layerTarFoundAgainWhereOneWasExtractedIsRemovedAndNotRescannedForever() throws Exception {
        File tar = DockerTestImages.saveTar(dir.toFile(), false);
        Path layer = Files.createDirectories(dir.resolve("layer/abc"));
        ArchiveExtractor extractor = new ArchiveExtractor(new String[0], new String[0], new String[0]);
        Files.copy(tar.toPath(), layer.resolve("layer.tar"));
        DockerEntityExtraction.extractDockerEntityAndLayers(extractor, layer.getParent().toFile());
        Files.copy(tar.toPath(), layer.resolve("layer.tar"));
        DockerEntityExtraction.extractDockerEntityAndLayers(extractor, layer.getParent().toFile());
        assertFalse(Files.exists(layer.resolve("layer.tar")));
    }

    @Test
    void imageWithoutLayersIsPassedOver() throws Exception {
        assertTrue(scan(DockerTestImages.saveTar(dir.toFile(), false)).isEmpty());
    }
}
