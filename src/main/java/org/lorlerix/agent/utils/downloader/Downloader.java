package org.lorlerix.agent.utils.downloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Fetches the URL of one dependency over HTTP(S), through the given proxy: as text, or as a file
 * whose SHA-1 is then set on the dependency.
 */
public class Downloader {

    private static final Logger logger = LoggerFactory.getLogger(Downloader.class);
    private static final int TIMEOUT_MILLIS = 60_000;

    /**
     * One client per proxy, shared by all downloads (a client is costly to make).
     */
    private static final Map<Proxy, Client> CLIENTS = new ConcurrentHashMap<>();

    private final DependencyInfo dependencyInfo;
    private final Client client;
    private String url;
    private String resourcePath;

    public Downloader(DependencyInfo dependencyInfo, String url, Proxy proxy) {
        this.dependencyInfo = dependencyInfo;
        this.url = url;
        this.client = CLIENTS.computeIfAbsent(proxy == null ? Proxy.NO_PROXY : proxy, Downloader::createClient);
    }

    private static Client createClient(Proxy proxy) {
        Client client = new Client(new URLConnectionClientHandler(u -> (HttpURLConnection) u.openConnection(proxy)));
        client.setConnectTimeout(TIMEOUT_MILLIS);
        client.setReadTimeout(TIMEOUT_MILLIS);
        return client;
    }

    /**
     * @param headers request headers to add, or null
     * @return the body of a 2xx response, else an empty string
     */
    public String getUrlContent(Map<String, String> headers) {
        try {
            WebResource.Builder request = client.resource(url).getRequestBuilder();
            if (headers != null) {
                headers.forEach(request::header);
            }
            ClientResponse response = request.get(ClientResponse.class);
            try (InputStream in = response.getEntityInputStream()) {
                if (response.getStatus() / 100 == 2 && in != null) {
                    return IOUtils.toString(in, StandardCharsets.UTF_8);
                }
            }
            logger.debug("Got status {} from {}", response.getStatus(), url);
        } catch (Exception e) {
            logger.debug("Failed to read {}", url, e);
        }
        return "";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Downloads the URL into a temporary file (see getResourcePath) when the response is 2xx.
     *
     * @return the response, or null when the server could not be reached
     */
    public ClientResponse downloadResource() {
        resourcePath = null;
        try {
            ClientResponse response = client.resource(url).get(ClientResponse.class);
            try (InputStream in = response.getEntityInputStream()) {
                if (response.getStatus() / 100 == 2 && in != null) {
                    File file = File.createTempFile("download-", ".tmp");
                    file.deleteOnExit();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    resourcePath = file.getAbsolutePath();
                }
            }
            return response;
        } catch (Exception e) {
            logger.debug("Failed to download {}", url, e);
            return null;
        }
    }

    public boolean hasResourcePath() {
        return resourcePath != null;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * Sets the SHA-1 of the downloaded file on the dependency and deletes the file.
     */
    public void resolveResourceHash(File file) {
        try {
            dependencyInfo.setSha1(DependencyCalculator.calculateSHA1(file));
        } catch (IOException e) {
            logger.debug("Failed to calculate the sha1 of {}", file.getPath(), e);
        } finally {
            file.delete();
        }
    }
}
