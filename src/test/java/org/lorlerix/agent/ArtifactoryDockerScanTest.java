package org.lorlerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.utils.docker.DockerTestImages;
import org.lorlerix.config.FSAConfigurationManager;
import standin.artifactory.ArtifactoryStandInServer;

class ArtifactoryDockerScanTest {

    @TempDir
    Path dir;

    @Test
    void imageOfTheNamedRepositoryGivesItsSystemPackages() throws Exception {
        DockerTestImages.artifactoryRepository(dir.toFile());
        // a second repository that the settings don't name
        dir.resolve("other-local/app/2.0").toFile().mkdirs();
        ArtifactoryStandInServer server = new ArtifactoryStandInServer(dir.toFile(), 0);
        server.start();
        try {
            Map<String, Object> props = new HashMap<>();
            props.put("artifactory.url", server.getUrl());
            props.put("artifactory.repoKeys", "docker-local");
            Collection<AgentProjectInfo> images = Main.scanArtifactoryRepositories(new FSAConfigurationManager(props));
            List<String> coordinates = new ArrayList<>();
            images.forEach(image -> coordinates.add(image.getCoordinates().getArtifactId() + ":" + image.getCoordinates().getVersion()));
            assertEquals(List.of("app:1.0"), coordinates);
            assertEquals(DockerTestImages.ALL_PACKAGES, DockerTestImages.packages(images.iterator().next()));
        } finally {
            server.stop();
        }
    }
}
