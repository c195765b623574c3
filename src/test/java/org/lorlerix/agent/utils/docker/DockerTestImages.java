package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.plexus.archiver.tar.TarArchiver;
import org.codehaus.plexus.archiver.tar.TarLongFileMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Builds the made-up image of src/test/resources/docker (a Debian base layer, a layer that updates
 * its dpkg status, a layer with an Alpine apk database; a config with a history and a "base=yes"
 * label) as a "docker save" tar, and as an Artifactory docker repository folder.
 */
public final class DockerTestImages {

    public static final String[] LAYERS = {"base", "update", "alpine"};
    public static final Set<String> ALL_PACKAGES = Set.of("DEBIAN base-files 12.4", "DEBIAN libc6 2.36-9+deb12u3",
            "DEBIAN curl 7.88.1-10", "ALPINE musl 1.2.4-r2", "ALPINE busybox 1.36.1-r5");

    private DockerTestImages() {
    }

    public static File resource(String path) throws URISyntaxException {
        return new File(DockerTestImages.class.getResource("/docker/" + path).toURI());
    }

    /**
     * Writes folder/app.tar holding "app:1.0"; with no layers its manifest lists none. Given layer
     * folders make an image "tool:2" (a config without label) that the tar holds before it.
     */
    public static File saveTar(File folder, boolean withLayers, File... toolLayers) throws Exception {
        File image = new File(folder, "app-image");
        image.mkdirs();
        JSONArray manifest = new JSONArray();
        if (toolLayers.length > 0) {
            manifest.put(image(image, "tool:2", "{\"history\":[{\"created_by\":\"ADD tool\"}]}".getBytes(StandardCharsets.UTF_8), toolLayers));
        }
        File[] layers = new File[withLayers ? LAYERS.length : 0];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = resource("layers/" + LAYERS[i]);
        }
        manifest.put(image(image, "app:1.0", Files.readAllBytes(resource("config.json").toPath()), layers));
        Files.write(new File(image, "manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        File tar = new File(folder, "app.tar");
        tar(image, tar);
        return tar;
    }

    // Writes the config and the layer tars of one image into the tar's folder; its manifest entry
    private static JSONObject image(File image, String tag, byte[] config, File... layerFolders) throws Exception {
        String configName = sha256(config) + ".json";
        Files.write(new File(image, configName).toPath(), config);
        JSONArray layers = new JSONArray();
        for (File layerFolder : layerFolders) {
            File layer = new File(image, tag.substring(0, tag.indexOf(':')) + layers.length());
            layer.mkdirs();
            tar(layerFolder, new File(layer, "layer.tar"));
            layers.put(layer.getName() + "/layer.tar");
        }
        return new JSONObject().put("Config", configName).put("RepoTags", new JSONArray().put(tag)).put("Layers", layers);
    }

    /**
     * Writes root/docker-local/app/1.0: a registry manifest.json, the config blob and the gzipped
     * layer blobs, each named "sha256__digest".
     */
    public static void artifactoryRepository(File root) throws Exception {
        File tagFolder = new File(root, "docker-local/app/1.0");
        tagFolder.mkdirs();
        byte[] config = Files.readAllBytes(resource("config.json").toPath());
        Files.write(new File(tagFolder, "sha256__" + sha256(config)).toPath(), config);
        JSONArray layers = new JSONArray();
        for (String layer : LAYERS) {
            File blob = new File(root, layer + ".tar.gz");
            tar(resource("layers/" + layer), blob);
            byte[] content = Files.readAllBytes(blob.toPath());
            String digest = sha256(content);
            Files.move(blob.toPath(), new File(tagFolder, "sha256__" + digest).toPath());
            layers.put(new JSONObject().put("mediaType", "application/vnd.docker.image.rootfs.diff.tar.gzip")
                    .put("size", content.length).put("digest", "sha256:" + digest));
        }
        JSONObject manifest = new JSONObject().put("schemaVersion", 2)
                .put("mediaType", "application/vnd.docker.distribution.manifest.v2+json")
                .put("config", new JSONObject().put("mediaType", "application/vnd.docker.container.image.v1+json")
                        .put("size", config.length).put("digest", "sha256:" + sha256(config)))
                .put("layers", layers);
        Files.write(new File(tagFolder, "manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "TYPE name version" of each dependency of the project.
     */
    public static Set<String> packages(AgentProjectInfo project) {
        Set<String> packages = new TreeSet<>();
        project.getDependencies().forEach(p -> packages.add(p.getDependencyType() + " " + p.getArtifactId() + " " + p.getVersion()));
        return packages;
    }

    private static void tar(File folder, File tar) throws IOException {
        TarArchiver archiver = new TarArchiver();
        archiver.setLongfile(TarLongFileMode.posix);
        if (tar.getName().endsWith(".gz")) {
            archiver.setCompression(TarArchiver.TarCompressionMethod.gzip);
        }
        archiver.addDirectory(folder);
        archiver.setDestFile(tar);
        archiver.createArchive();
    }

    private static String sha256(byte[] content) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }
}
