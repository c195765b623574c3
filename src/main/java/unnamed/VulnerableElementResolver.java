/*
 * For each library sha1 in the analysis elements, finds a reachable library whose names include
 * that sha1, opens it as a zip and checks every vulnerable element's class against the jar's
 * entries. Present elements are replaced by one named with the namespace and the dollar-joined
 * class name; absent ones go to reportMissingElement. Unreachable libraries are only logged, and a
 * jar that cannot be read is logged with its vulnerabilities left unchanged.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.lorlerix.agent.api.model.VulnerableEntity;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Determine if vulnerability elements are present in a library.
 */
public final class VulnerableElementResolver extends VulnerableElementCheck {

    private final Set<SourceFile> reachableLibraries;

    public VulnerableElementResolver(GlobalAnalysisResult result, VulnerabilityAnalyzer analyzer,
                                     Set<SourceFile> reachableLibraries) {
        super(result, analyzer);
        this.reachableLibraries = reachableLibraries;
    }

    @Override
    public final void analyze(String reachability, AnalysisVulnerabilityElements elements) {
        // Each sha1 and its vulnerabilities are resolved on their own.
        elements.getSha1ToElements().forEach(this::resolveSha1Elements);
    }

    private void resolveSha1Elements(String sha1, Collection<AnalysisLibVulnerability> libVulnerabilities) {

        // findFirst over a set stream: when several sources carry the sha1, the set's iteration
        // order decides which path is scanned.
        Optional<String> reachableLibrary = this.reachableLibraries.stream().filter(
                sourceFile -> sourceFile.getNames().contains(sha1)).map(
                sourceFile -> sourceFile.getPath().toString()).findFirst();

        if (!reachableLibrary.isPresent()) {
            logger.log("Not resolving elements of unreachable library with sha1: " +
                                       sha1 + "\n" + describeVulnerabilities(libVulnerabilities));
            return;
        }
        scanJar(libVulnerabilities, reachableLibrary.get());
    }


    private static String describeVulnerabilities(Collection<AnalysisLibVulnerability> libVulnerabilities) {
        return "relevant vulnerabilities: " + libVulnerabilities.stream()
                .map(AnalysisLibVulnerability::getVulnerability)
                .collect(Collectors.joining(","));
    }

    private void scanJar(Collection<AnalysisLibVulnerability> libVulnerabilities,
            String reachableLibrary) {
        try (ZipFile jar = new ZipFile(reachableLibrary)) {
            for (AnalysisLibVulnerability libVulnerability : libVulnerabilities) {
                Set<VulnerableElement> presentElements = findPresentElements(jar, libVulnerability);
                // Replacement runs after findPresentElements has finished iterating getElements,
                // so removing and adding elements does not disturb that loop.
                presentElements.forEach(presentElement -> replaceElement(libVulnerability, presentElement));
            }
        } catch (IOException e) {
            logger.error("IOException " + e.getMessage() +
                                 ", attempting to read jar: " + reachableLibrary + "\n" + describeVulnerabilities(
                    libVulnerabilities));
        }
    }

    private Set<VulnerableElement> findPresentElements(ZipFile jar, AnalysisLibVulnerability libVulnerability) {
        Set<VulnerableElement> presentElements = new HashSet<>();
        for (VulnerableElement ve: libVulnerability.getElements()) {
            String className = elementToClassName(ve);
            // Every jar entry is scanned again for each element.
            boolean elementPresent = jar.stream()
                    .map(this::entryToClassName)
                    .anyMatch(c -> c.equals(className));
            if(elementPresent) {
                presentElements.add(ve);
            } else {
                // Elements whose class is absent from the jar are handed to reportMissingElement.
                reportMissingElement(libVulnerability, ve);
            }

        }
        return presentElements;
    }

    private static String elementToClassName(VulnerableElement ve) {
        StringBuilder sb = new StringBuilder();
        String namespace = normalizeDots(ve.getNamespace());
        String binaryName = toBinaryName(ve.getClassName());
        // Example: namespace org.x and class Outer.Inner give org.x.Outer$Inner, the form
        // entryToClassName produces for Outer$Inner.class.
        sb.append(namespace).append(".").append(binaryName);
        return sb.toString();
    }

    /**
     * Replace dots with dollar signs in classname. Inner classes in a JAR file are separated by a dollar sign.
     *
     * @param className a string that represents the name of the class
     * @return string representation of the Java binary name of the class.
     */
    private static String toBinaryName(final String className) {
        // In the replacement string \\$ stands for a literal dollar sign rather than a group
        // reference.
        return normalizeDots(className).replaceAll("\\.", "\\$");
    }

    private static String normalizeDots(String s) {
        // split drops trailing empty parts, so a.b. becomes a.b, while leading or doubled dots
        // stay as they are.
        return String.join(".", s.split("\\."));
    }

    /**
     * @param entry a Zip entry
     * @return dotted class name of the entry without the .class suffix
     */
    private String entryToClassName(ZipEntry entry) {
        // Example: com/x/A$B.class becomes com.x.A$B; entries without the suffix, such as
        // directories, keep their dotted form.
        String entryString = entry.toString().replaceAll("/", ".");
        if(entryString.endsWith(".class")) {
            return entryString.substring(0, entryString.length() - ".class".length());
        } else {
            return entryString;
        }
    }

    private void replaceElement(AnalysisLibVulnerability vulnerability, VulnerableElement ve) {
        // The element is removed by its original name and added back under its class name, with -1
        // for both numeric fields of the new entity.
        vulnerability.removeElementWithName(ve.getElement());
        vulnerability.addElement(new VulnerableElement(new VulnerableEntity(
                elementToClassName(ve),-1,-1)));
    }
}
