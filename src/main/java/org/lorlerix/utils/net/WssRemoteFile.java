package org.lorlerix.utils.net;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Fetches remote files over HTTP(S), optionally through a proxy, either as a stream or as a local
 * file.
 */
public class WssRemoteFile {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(WssRemoteFile.class);


    /* --- Public methods --- */

    /**
     * Returns an InputStream reading from remote file specified by file URL.
     * @param fileUrl required file URL (URL of a remote file)
     * @param wssProxy WssProxy object based on requested proxy.
     * @return InputStream object to read from. Null is returned if the response is not successful or the request fails.
     */
    public static InputStream readRemoteFile(String fileUrl, WssProxy wssProxy) {
        logger.debug("Get remote file '{}'", fileUrl);
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection;
            // The proxy is used only when both the wrapper and its Proxy are non-null.
            if (wssProxy != null && wssProxy.getProxy() != null) {
                urlConnection = (HttpURLConnection) url.openConnection(wssProxy.getProxy());
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.connect();
            // Only 2xx responses return a stream, and the caller must close it. Any other status,
            // including a redirect not followed, gives null.
            if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                return urlConnection.getInputStream();
            } else {
                logger.debug("Wasn't able to find remote file '{}', api call response is: {} - {}",
                        fileUrl, urlConnection.getResponseCode(), urlConnection.getResponseMessage());
            }

        } catch (Exception ex) {
            logger.error("Failed to get remote file '{}', Error: '{}'", fileUrl, ex.getMessage());
            logger.debug("Failure to get remote file, Exception: ", ex);
        }
        return null;
    }

    /**
     * Returns a File pointing to a local copy of the remote file specified by file URL.
     * @param fileUrl required file URL (URL of a remote file)
     * @param fileName required local file (eventual) name
     * @param wssProxy WssProxy object based on requested proxy.
     * @return File object holding the downloaded content. Null is returned
     * if the remote file could not be read or the local copy could not be written.
     */
    public static File getRemoteFile(String fileUrl, String fileName, WssProxy wssProxy) {
        InputStream inputStream = readRemoteFile(fileUrl, wssProxy);
        if (inputStream != null) {
            try {
                String tempDockerFolder = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_DOCKER_TEMP_FOLDER);
                File tempDockerFile = new File(tempDockerFolder, fileName);
                // Commons IO closes the input stream after copying and overwrites any existing
                // file with that name.
                FileUtils.copyInputStreamToFile(inputStream, tempDockerFile);
                return tempDockerFile;
            } catch (Exception e) {
                logger.error("Failed to get remote file '{}', Exception: '{}'", fileUrl, e.getMessage());
                logger.debug("Failed to get remote file '{}', Exception: ", fileUrl, e);
            }
        } else {
            logger.error("Failed to get remote file '{}'", fileUrl);
        }
        return null;
    }
}
