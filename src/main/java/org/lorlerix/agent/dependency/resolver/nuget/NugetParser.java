/*
 * Turns NuGet-related project files into model objects: JSON files (project assets and
 * packages.lock.json) go through Gson, and XML files (csproj, Directory.Build.props, nuspec,
 * packages.config) go through one JAXB unmarshaller fed by a SAX parser with external entities and
 * external DTD loading disabled. The Gson instance, unmarshaller and SAX parser are built once in
 * the constructor and shared by every later call on the instance. If either XML component fails to
 * initialise it stays null, and every XML method then returns null. Missing files, bad syntax and
 * wrong root types are logged at debug level and reported as a null return, not thrown. Csproj and
 * Directory.Build.props results are also pruned of empty item and property groups before being
 * returned.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.ProjectAssets;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.DirectoryBuildProps;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PropertyGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.nuspec.NuspecFile;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesConfig;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJson;
import org.lorlerix.utils.logger.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NugetParser {
    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetParser.class);

    /* --- Members --- */

    private Gson gsonParser;
    /**
     * One unmarshaller serves all four registered root types; the document's root element decides
     * which class comes back, so each public method casts the result. Null if the JAXB context
     * could not be created.
     */
    private Unmarshaller jaxbUnmarshaller;
    /**
     * Null if the factory rejected a feature or could not build a parser; parseXML checks this
     * together with the unmarshaller.
     */
    private SAXParser saxParser;


    /* --- Constructor --- */

    public NugetParser() {
        this.gsonParser = new Gson();

        // JAXB initialization
        try {
            // Registering all XML model classes in one context lets a single unmarshal call
            // recognise any of these file kinds.
            JAXBContext jaxbContext = JAXBContext.newInstance(
                    Csproj.class,
                    NuspecFile.class,
                    PackagesConfig.class,
                    DirectoryBuildProps.class);

            this.jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        } catch (JAXBException ex) {
            // Logged instead of thrown, so the object is still usable for the JSON methods while
            // the XML methods return null.
            logger.warn("NugetParser - init JAXBContext failed: {}", ex.getMessage());
            logger.debug("NugetParser - init JAXBContext failed", ex);
        }

        // Sax parser initialization
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setNamespaceAware(false);
            // Do not resolve external entities or DTDs
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is parser-specific; an implementation that does not recognise it
            // throws a SAXException here, which leaves saxParser null and disables XML parsing.
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            this.saxParser = saxParserFactory.newSAXParser();
        } catch (SAXException | ParserConfigurationException ex) {
            logger.warn("NugetParser - init SAXParser failed: {}", ex.getMessage());
            logger.debug("NugetParser - init SAXParser failed", ex);
        }
    }

    /* --- Public methods --- */

    public ProjectAssets parseAssetsJson(String filepath) {
        logger.debug("NugetParser - parseAssetsJson - START - assets file: {}", filepath);

        // Stays null if the file cannot be opened or its JSON is malformed, which is what callers
        // receive.
        ProjectAssets parsedProjectAssets = null;
        JsonReader jsonReader = null;
        try {
            // Read from file
            jsonReader = gsonParser.newJsonReader(new FileReader(filepath));
        } catch (FileNotFoundException ex) {
            logger.debug("NugetParser - parseAssetsJson - error reading file:", ex);
        }

        // Opening and parsing are separate steps so the finally block closes the reader in both
        // the success and the syntax-error case; closing the JsonReader also closes the FileReader
        // it wraps.
        try {
            if (jsonReader != null) {
                // Parse json into pojo structure
                parsedProjectAssets = gsonParser.fromJson(jsonReader, ProjectAssets.class);
            }
        } catch (JsonSyntaxException ex) {
            logger.debug("NugetParser - parseAssetsJson - error parsing json:", ex);
        } finally {
            if (jsonReader != null) {
                try {
                    // Close json parser resource
                    jsonReader.close();
                } catch (IOException e) {
                    logger.debug("NugetParser - parseAssetsJson - Could not close json reader message: {}", e.getMessage());
                }
            }
        }
        // Status is true only when Gson produced an object.
        logger.debug("NugetParser - parseAssetsJson - END, Status: {}", parsedProjectAssets != null);
        return parsedProjectAssets;
    }

    /**
     * Same open, parse and close sequence as parseAssetsJson, returning null when the lock file is
     * missing or malformed.
     */
    public PackagesLockJson parsePackagesLockJson(String packagesLockJsonFile) {
        logger.debug("NugetParser - parsePackagesLockJson - START - packages.lock.json file: {}", packagesLockJsonFile);

        PackagesLockJson parsedPackagesLockJson = null;
        JsonReader jsonReader = null;

        try {
            // Read from file
            jsonReader = gsonParser.newJsonReader(new FileReader(packagesLockJsonFile));
        } catch (FileNotFoundException ex) {
            logger.debug("NugetParser - parsePackagesLockJson - error reading file:", ex);
        }

        try {
            if (jsonReader != null) {
                // Parse json into pojo
                parsedPackagesLockJson = gsonParser.fromJson(jsonReader, PackagesLockJson.class);
            }
        } catch (JsonSyntaxException ex) {
            logger.debug("NugetParser - parsePackagesLockJson - error parsing json:", ex);
        } finally {
            if (jsonReader != null) {
                try {
                    // Close json parser resource
                    jsonReader.close();
                } catch (IOException e) {
                    logger.debug("NugetParser - parsePackagesLockJson - Could not close json reader message: {}", e.getMessage());
                }
            }
        }
        logger.debug("NugetParser - parsePackagesLockJson - END");
        return parsedPackagesLockJson;
    }

    /**
     * A ClassCastException arises when the file is valid XML for another registered root type, for
     * example a nuspec, and is turned into a null return.
     */
    public Csproj parseCsprojXml(String filepath) {
        logger.debug("NugetParser - parseCsprojXml - START - csproj file: {}", filepath);
        Csproj csproj = null;
        try {
            // Parse xml into pojo
            csproj = (Csproj) parseXML(filepath);
            // parseXML returns null on any failure; cleaning a null result would throw, and the
            // cleaning changes the object in place.
            if (csproj != null) {
                cleanEmptyEntries(csproj);
            }
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parseCsprojXml - error: {}", e.getMessage());
        }
        logger.debug("NugetParser - parseCsprojXml - END - status: {}", csproj != null);
        return csproj;
    }

    /**
     * Same steps as parseCsprojXml, including the pruning of empty groups, but for a
     * Directory.Build.props file.
     */
    public DirectoryBuildProps parseDirBuildProps(String filepath) {
        logger.debug("NugetParser - parseCsprojXml - START - Directory.Build.props file: {}", filepath);
        DirectoryBuildProps dirBuildProps = null;
        try {
            // Parse xml into pojo
            dirBuildProps = (DirectoryBuildProps) parseXML(filepath);
            if (dirBuildProps != null) {
                cleanEmptyEntries(dirBuildProps);
            }
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parseCsprojXml - error: {}", e.getMessage());
        }
        logger.debug("NugetParser - parseCsprojXml - END - status: {}", dirBuildProps != null);
        return dirBuildProps;
    }

    /**
     * Nuspec results are returned exactly as unmarshalled, with no pruning step.
     */
    public NuspecFile parseNuspecXml(String filepath) {
        logger.debug("NugetParser - parseNuspecXml - START - nuspec file: {}", filepath);
        NuspecFile nuspecFile = null;
        try {
            // Parse xml into pojo
            nuspecFile = (NuspecFile) parseXML(filepath);
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parseNuspecXml - error: {}", e.getMessage());
        }
        logger.debug("NugetParser - parseNuspecXml - END - status: {}", nuspecFile != null);
        return nuspecFile;
    }

    /**
     * packages.config results are also returned as unmarshalled, with null for a missing file, bad
     * XML or another root type.
     */
    public PackagesConfig parsePackagesConfig(String filepath) {
        logger.debug("NugetParser - parsePackagesConfigFile - START - file: {}", filepath);

        PackagesConfig config = null;
        try {
            // Parse xml into pojo
            config = (PackagesConfig) parseXML(filepath);
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parsePackagesConfigFile - error: {}", e.getMessage());
        }
        logger.debug("NugetParser - parsePackagesConfigFile - END - status: {}", config != null);
        return config;
    }

    /* --- Private methods --- */

    private Object parseXML(String filepath) {

        Object result = null;
        // Either component being null means the constructor failed, so no parse is attempted.
        if (jaxbUnmarshaller != null && saxParser != null) {
            try {
                SAXSource source = getSaxSource(filepath);
                if (source != null) {
                    // Unmarshalling through the SAX source makes the entity and DTD features set
                    // in the constructor apply to the file.
                    result = jaxbUnmarshaller.unmarshal(source);
                } else {
                    logger.debug("NugetParser - parseXML - failed to read file to source");
                }
            } catch (JAXBException ex) {
                logger.debug("NugetParser - parseXML - error parsing XML:", ex);
            }
        } else {
            logger.debug("NugetParser - parseXML - jaxbUnmarshaller or SAXParser initialization missing");
        }
        return result;
    }

    /**
     * Pairs the parser's XMLReader with a stream over the file. Returns null when the file does
     * not exist or the reader cannot be obtained.
     */
    private SAXSource getSaxSource(String filepath) {
        SAXSource source = null;
        try {
            XMLReader xmlReader = saxParser.getXMLReader();
            FileInputStream fileInputStream = new FileInputStream(filepath);
            InputSource inputSource = new InputSource(fileInputStream);
            source = new SAXSource(xmlReader, inputSource);
        } catch (SAXException | FileNotFoundException ex) {
            logger.debug("NugetParser - getSaxSource - error:", ex);
        }
        return source;
    }

    /**
     * Keeps only item groups that hold at least one package reference, project reference or plain
     * reference, and only property groups that have properties once their elements are converted;
     * order is preserved. Example: item groups [A with 2 package references, B with all three
     * lists null or empty, C with 1 reference] become [A, C]. Both group lists are iterated
     * directly, so they must be non-null.
     */
    private void cleanEmptyEntries(Csproj csproj) {
        List<ItemGroup> itemGroupsWithData = new LinkedList<>();

        for (ItemGroup itemGroup : csproj.getItemGroups()) {
            if ((itemGroup.getPackagesReference() != null && !itemGroup.getPackagesReference().isEmpty()) ||
                    (itemGroup.getProjectReference() != null && !itemGroup.getProjectReference().isEmpty())) {
                itemGroupsWithData.add(itemGroup);
            } else if (itemGroup.getReferences() != null && !itemGroup.getReferences().isEmpty()) {
                itemGroupsWithData.add(itemGroup);
            }
        }
        // Replaces the whole list; the dropped groups are no longer reachable from the model.
        csproj.setItemGroups(itemGroupsWithData);

        List<PropertyGroup> propertyGroupsWithData = new LinkedList<>();
        for (PropertyGroup group : csproj.getPropertyGroups()) {
            // Must run before the isEmpty check, since the properties it builds are what decide
            // whether the group is kept.
            group.parseElementsToProperties();
            if (!group.getProperties().isEmpty()) {
                propertyGroupsWithData.add(group);
            }
        }
        csproj.setPropertyGroups(propertyGroupsWithData);
    }
}
