package standin.artifactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.plexus.archiver.tar.TarArchiver;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for a JFrog Artifactory server (none can be had here). It answers only the REST calls
 * that the JFrog Artifactory Java client makes for the docker repository scan, from a folder whose
 * sub-folders are local docker repositories (repository/image/tag/manifest.json plus the layer
 * blobs "sha256__&lt;hex&gt;"):
 *   GET &lt;ctx&gt;/api/repositories[?type=local]      list of the repositories
 *   GET &lt;ctx&gt;/api/repositories/&lt;key&gt;             one repository's settings
 *   GET &lt;ctx&gt;/api/storage/&lt;key&gt;/&lt;path&gt;          folder (children) or file (size, checksums) info
 *   GET &lt;ctx&gt;/api/archive/download/&lt;key&gt;/&lt;path&gt; a folder's files as one tar (archiveType=tar)
 * It listens on 127.0.0.1 only. Start: java -cp &lt;jar with dependencies&gt; standin.artifactory.ArtifactoryStandInServer &lt;folder&gt; [port]
 */
public class ArtifactoryStandInServer {

    public static final String CONTEXT = "/artifactory";

    private final File root;
    private final HttpServer server;

    public ArtifactoryStandInServer(File root, int port) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext(CONTEXT + "/api/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ArtifactoryStandInServer server = new ArtifactoryStandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        server.start();
        System.out.println("Artifactory stand-in serving " + args[0] + " at " + server.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring((CONTEXT + "/api/").length());
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "method not supported".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("repositories") || path.equals("repositories/")) {
                // every served repository is local: a request for another type lists none
                String query = exchange.getRequestURI().getQuery();
                boolean local = query == null || !query.contains("type=") || query.contains("type=local");
                JSONArray repositories = new JSONArray();
                for (File repository : local ? repositories() : new File[0]) {
                    repositories.put(new JSONObject().put("key", repository.getName()).put("type", "LOCAL")
                            .put("packageType", "docker").put("url", getUrl() + "/" + repository.getName()));
                }
                sendJson(exchange, repositories.toString());
            } else if (path.startsWith("repositories/")) {
                File repository = repository(path.substring("repositories/".length()));
                if (repository == null) {
                    notFound(exchange);
                } else {
                    sendJson(exchange, new JSONObject().put("key", repository.getName()).put("rclass", "local")
                            .put("packageType", "docker").put("repoLayoutRef", "simple-default").toString());
                }
            } else if (path.startsWith("storage/")) {
                storage(exchange, path.substring("storage/".length()));
            } else if (path.startsWith("archive/download/")) {
                archive(exchange, path.substring("archive/download/".length()));
            } else {
                notFound(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void storage(HttpExchange exchange, String repoPath) throws IOException, NoSuchAlgorithmException {
        File item = item(repoPath);
        if (item == null) {
            notFound(exchange);
            return;
        }
        String repoKey = repoPath.split("/", 2)[0];
        String itemPath = relativePath(item);
        String created = Instant.ofEpochMilli(item.lastModified()).toString();
        JSONObject info = new JSONObject().put("repo", repoKey).put("path", itemPath.isEmpty() ? "/" : itemPath)
                .put("created", created).put("createdBy", "anonymous").put("lastModified", created)
                .put("modifiedBy", "anonymous").put("lastUpdated", created)
                .put("uri", getUrl() + "/api/storage/" + repoKey + itemPath);
        if (item.isDirectory()) {
            JSONArray children = new JSONArray();
            File[] files = item.listFiles();
            if (files != null) {
                for (File child : files) {
                    children.put(new JSONObject().put("uri", "/" + child.getName()).put("folder", child.isDirectory()));
                }
            }
            info.put("children", children);
        } else {
            byte[] content = Files.readAllBytes(item.toPath());
            JSONObject checksums = new JSONObject().put("sha1", digest("SHA-1", content))
                    .put("md5", digest("MD5", content)).put("sha256", digest("SHA-256", content));
            info.put("downloadUri", getUrl() + "/" + repoKey + itemPath).put("mimeType", "application/octet-stream")
                    .put("size", String.valueOf(content.length)).put("checksums", checksums).put("originalChecksums", checksums);
        }
        sendJson(exchange, info.toString());
    }

    private void archive(HttpExchange exchange, String repoPath) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        File folder = item(repoPath);
        if (folder == null || !folder.isDirectory()) {
            notFound(exchange);
            return;
        }
        if (query == null || !query.contains("archiveType=tar")) {
            send(exchange, 400, "text/plain", "only archiveType=tar is served".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File tar = File.createTempFile("artifactory-archive", ".tar");
        try {
            TarArchiver archiver = new TarArchiver();
            archiver.setDestFile(tar);
            archiver.addDirectory(folder);
            archiver.setForced(true);
            archiver.createArchive();
            send(exchange, 200, "application/x-tar", Files.readAllBytes(tar.toPath()));
        } finally {
            tar.delete();
        }
    }

    private File[] repositories() {
        File[] repositories = root.listFiles(File::isDirectory);
        return repositories == null ? new File[0] : repositories;
    }

    private File repository(String key) {
        for (File repository : repositories()) {
            if (repository.getName().equals(key)) {
                return repository;
            }
        }
        return null;
    }

    // Resolves "key/some/path" inside the served folder; null when missing or outside of it
    private File item(String repoPath) throws IOException {
        File item = new File(root, repoPath).getCanonicalFile();
        if (!item.exists() || !item.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            return null;
        }
        return item;
    }

    // The path of an item inside its repository, "" for the repository itself, else "/a/b"
    private String relativePath(File item) throws IOException {
        String relative = root.getCanonicalFile().toPath().relativize(item.toPath()).toString().replace(File.separatorChar, '/');
        int slash = relative.indexOf('/');
        return slash < 0 ? "" : relative.substring(slash);
    }

    private static String digest(String algorithm, byte[] content) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(content));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "application/json", "{\"errors\":[{\"status\":404,\"message\":\"Not Found\"}]}".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
