/*
 * Collects the Python packages installed in one folder by scanning its entries whose names end in
 * ".dist-info", ".egg-info" or ".egg". Each name is split into package name and version, and the
 * package index's JSON for that release is fetched through a Downloader. One distribution file is
 * picked from it and downloaded so its hash lands on the DependencyInfo, and an additional SHA-1
 * is computed from name and version. The "py", "py2" or "py3" tag taken from the folder path
 * steers which file is picked. All results are returned as one project list.
 */
package org.lorlerix.agent.dependency.resolver.python;

import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.net.Proxy;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.DependencyCollector;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.agent.utils.downloader.Downloader;
import org.lorlerix.utils.logger.LoggerFactory;

public class PythonGlobalDependencyCollector extends DependencyCollector {

    private static final String DIST_INFO = ".dist-info";
    private static final String EGG_INFO = ".egg-info";
    private static final String EGG = ".egg";
    // The system property python.pypiUrl points the lookup at another package index (such as one on 127.0.0.1)
    private final String PYPI_URL_PREFIX = System.getProperty("python.pypiUrl", "https://pypi.org/pypi/");
    private static final String RELEASES = "releases";
    private static final String FILENAME = "filename";
    /**
     * Prefix stripped from a package folder name before it is split into name and version.
     */
    public static final String DOT_WH_PREFIX = ".wh.";

    private final Logger logger = LoggerFactory.getLogger(PythonGlobalDependencyCollector.class);
    /**
     * Passed to every Downloader this collector creates.
     */
    private Proxy wssProxy;

    public PythonGlobalDependencyCollector(Proxy proxy) {
        wssProxy = proxy;
    }

    @Override
    protected Collection<AgentProjectInfo> collectDependencies(String folderPath) {
        // Worked out once from the folder path and used for every package in it.
        String pythonEnvVersion = getPythonVersionByFolderPath(folderPath);
        List<DependencyInfo> dependencies = new LinkedList<>();
        File folder = new File(folderPath);
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // dependency list; plain files are matched by name just like folders.
        File[] subfolders = folder.listFiles();

        if (subfolders != null) {
            for (File subFolder : subfolders) {
                String nameWithoutSuffix = null;
                // get the name of the folder
                String subFolderName = subFolder.getName();
                logger.debug("Starting to parse folder {}", subFolderName);
                if (subFolderName.endsWith(DIST_INFO)) {
                    //get the name of the package, the folder name is: '<package name>-<version>.dist-info'
                    nameWithoutSuffix = getFolderNameDistInfo(subFolderName);
                } else if (subFolderName.endsWith(EGG_INFO)) {
                    //get the name of the package, the folder name is: '<package name>-<version>.egg-info'
                    nameWithoutSuffix = getFolderNameEggDist(subFolderName, EGG_INFO);
                } else if (subFolderName.endsWith(EGG)) {
                    //get the name of the package, the folder name is: '<package name>-<version>.egg'
                    nameWithoutSuffix = getFolderNameEggDist(subFolderName, EGG);
                }
                // Entries without one of the three suffixes leave the name null and are skipped.
                if (StringUtils.isNotBlank(nameWithoutSuffix)) {
                    DependencyInfo dependencyInfo = getDependencyByName(subFolder, pythonEnvVersion, nameWithoutSuffix);
                    if (dependencyInfo != null) {
                        // set the root folder of the dependency
                        dependencyInfo.setDependencyFile(folderPath);
                        dependencies.add(dependencyInfo);
                    }
                }
            }
        }

        return getSingleProjectList(dependencies);
    }

    private String getFolderNameDistInfo(String folderName) {
        // Removes every ".dist-info" occurrence, so "requests-2.31.0.dist-info" becomes
        // "requests-2.31.0".
        return folderName.replace(DIST_INFO, "");
    }

    private String getFolderNameEggDist(String folderName, String fileExtensionToReplace) {
        //package name-version.egg
        String nameWithoutSuffix = folderName.replace(fileExtensionToReplace, "");
        // A trailing python tag is cut off: "six-1.16.0-py3.9.egg" becomes "six-1.16.0-py3.9", the
        // part after the last dash is "py3.9", and the result is "six-1.16.0"; without such a tag
        // the name is returned unchanged.
        int dashIndex = nameWithoutSuffix.lastIndexOf("-");
        if (dashIndex != -1) {
            String suffix = nameWithoutSuffix.substring(dashIndex + 1);
            if (suffix.startsWith("py")) {
                //python version was found, remove it from file name
                nameWithoutSuffix = nameWithoutSuffix.substring(0, dashIndex);
            }
        }
        return nameWithoutSuffix;
    }

    private DependencyInfo getDependencyByName(File folder, String pythonEnvVersion, String nameWithoutSuffix) {
        DependencyInfo dependency = null;
        if (nameWithoutSuffix.startsWith(DOT_WH_PREFIX)) {

            nameWithoutSuffix = nameWithoutSuffix.substring(DOT_WH_PREFIX.length());
        }
        //get the dependency version by the same name convention
        int dashIndex = nameWithoutSuffix.lastIndexOf("-");

        // The last dash separates name from version, so "python_dateutil-2.8.2" gives
        // "python_dateutil" and "2.8.2"; with no dash null is returned and the caller skips the
        // entry.
        if (dashIndex != -1) {
            String depName = nameWithoutSuffix.substring(0, dashIndex);
            String version = nameWithoutSuffix.substring(dashIndex + 1);

            // create dependency information
            dependency = new DependencyInfo();
            //get archive from pypi.org package archive in json: https://pypi.org/pypi/<packageName>/<version>/json
            //get json response body and search for field
            downloadDepFromPypiAndCalculateSha1(depName, version, dependency, pythonEnvVersion);

            //build the additionalSha1
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depName, version, DependencyType.PYTHON);
            if (StringUtils.isBlank(additionalSha1)) {
                logger.debug("Failed to calculate additionalSha1 for {}-{}", depName, version);
            } else {
                dependency.setAdditionalSha1(additionalSha1);
            }
            dependency.setAdditionalSha1(additionalSha1);
            dependency.setArtifactId(depName);
            dependency.setGroupId(depName);
            dependency.setVersion(version);
            dependency.setSystemPath(folder.getAbsolutePath());
            dependency.setDependencyType(DependencyType.PYTHON);

            // The sha1 stays blank when no file was found or downloaded, or when the download
            // response was rejected.
            if (StringUtils.isBlank(dependency.getSha1())) {
                logger.debug("Failed to calculate sha1 for {}", nameWithoutSuffix);
            }
        }
        return dependency;
    }

    private void downloadDepFromPypiAndCalculateSha1(String depName, String version, DependencyInfo dependencyInfo, String pythonEnvVersion) {
        String url = PYPI_URL_PREFIX + depName + "/" + version + "/" + "json";
        logger.debug("Trying to calculate sha1 to {}-{} by downloading from the url: {}", depName, version, url);
        // download json from pypi
        Downloader downloader = new Downloader(dependencyInfo, url, wssProxy);
        String jsonContent = downloader.getUrlContent(null);
        try {
            //parse json response
            JSONObject jsonObject = new JSONObject(jsonContent);
            // The response is expected to hold "releases", an object keyed by version whose values
            // are arrays of file objects.
            if (jsonObject.has(RELEASES)) {
                JSONObject releasesObject = jsonObject.getJSONObject(RELEASES);
                if (releasesObject.has(version)) {
                    JSONArray versionArray = releasesObject.getJSONArray(version);
                    if (versionArray.length() > 0) {
                        boolean foundFile = false;
                        for (int i = 0; i < versionArray.length(); i++) {
                            //If there is a.tar.gz or python version in filename then we check this url first
                            JSONObject versionContent = versionArray.getJSONObject(i);
                            if (versionContent.has(FILENAME)) {
                                String filename = versionContent.getString(FILENAME);
                                // The first file that is a ".tar.gz" or whose name contains the
                                // tag wins; with tag "py3", a file named
                                // "pkg-1.0-py3-none-any.whl" matches.
                                if (filename.endsWith(".tar.gz") || filename.contains(pythonEnvVersion)) {
                                    //If there is a.tar.gz in filename attribute then we download this url and calculate sha1 to this archive
                                    calculateSha1ToFoundUrl(downloader, versionContent);
                                    dependencyInfo.setArtifactId(filename);
                                    foundFile = true;
                                    break;
                                }
                            }
                        }
                        // With no match, the first listed file is used, and only this path also
                        // sets the filename.
                        if (!foundFile) {
                            JSONObject versionContent = versionArray.getJSONObject(0);
                            if (versionContent.has(FILENAME)) {
                                String filename = versionContent.getString(FILENAME);
                                dependencyInfo.setArtifactId(filename);
                                dependencyInfo.setFilename(filename);
                                calculateSha1ToFoundUrl(downloader, versionContent);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSON mismatch is logged and the dependency keeps whatever fields were set before
            // it.
            logger.warn("Failed to calculate sha1 for {}-{}. Url wasn't found {}", depName, version, url);
        }
    }

    /**
     * Points the same Downloader at the file's "url" and resolves its hash only when a response
     * came back, it was not 404, and a resource path was saved.
     */
    private void calculateSha1ToFoundUrl(Downloader downloader, JSONObject versionContent) {
        if (versionContent.has("url")) {
            String urlToDownload = versionContent.getString("url");
            if (StringUtils.isNotBlank(urlToDownload)) {
                logger.debug("Downloading {}", urlToDownload);
                downloader.setUrl(urlToDownload);
                ClientResponse clientResponse = downloader.downloadResource();
                if (clientResponse != null && clientResponse.getStatus() != 404 && downloader.hasResourcePath()) {
                    downloader.resolveResourceHash(new File(downloader.getResourcePath()));
                }
            }
        }
    }

    /**
     * "/usr/lib/python3.8/site-packages" gives "py3"; a path naming neither python3 nor python2
     * gives bare "py", which matches any filename containing "py".
     */
    private String getPythonVersionByFolderPath(String folderPath) {
        String pythonVersion = "py";
        if (folderPath.toLowerCase().contains("python3")) {
            pythonVersion = pythonVersion + "3";
        } else if (folderPath.toLowerCase().contains("python2")) {
            pythonVersion = pythonVersion + "2";
        }
        return pythonVersion;
    }
}
