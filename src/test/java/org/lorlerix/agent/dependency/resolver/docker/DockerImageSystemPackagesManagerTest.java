package org.lorlerix.agent.dependency.resolver.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.datatypes.DockerImage;

class DockerImageSystemPackagesManagerTest {

    private static Set<String> scan(boolean excludeBaseImage, int baseImageLastLayer) throws Exception {
        DockerImageSystemPackagesManager manager = new DockerImageSystemPackagesManager(excludeBaseImage);
        DockerImage image = new DockerImage("app", "1.0", "id");
        String[] layers = {"base", "update", "alpine"};
        for (int i = 0; i < layers.length; i++) {
            File layer = new File(DockerImageSystemPackagesManagerTest.class.getResource("/docker/layers/" + layers[i]).toURI());
            manager.scanDockerEntitySystemPackages(image, layer, i + 1);
        }
        Collection<DependencyInfo> packages = manager.getSystemPackages(baseImageLastLayer);
        Set<String> names = new TreeSet<>();
        packages.forEach(p -> names.add(p.getDependencyType() + " " + p.getArtifactId() + " " + p.getVersion()));
        return names;
    }

    @Test
    void lastDatabaseOfEachKindGivesThePackages() throws Exception {
        // the dpkg status of the update layer replaces the base one; deinstalled packages don't count
        assertEquals(Set.of("DEBIAN base-files 12.4", "DEBIAN libc6 2.36-9+deb12u3", "DEBIAN curl 7.88.1-10",
                "ALPINE musl 1.2.4-r2", "ALPINE busybox 1.36.1-r5"), scan(false, 1));
    }

    @Test
    void baseImagePackagesLeftUnchangedAreExcluded() throws Exception {
        assertEquals(Set.of("DEBIAN libc6 2.36-9+deb12u3", "DEBIAN curl 7.88.1-10",
                "ALPINE musl 1.2.4-r2", "ALPINE busybox 1.36.1-r5"), scan(true, 1));
    }
}
