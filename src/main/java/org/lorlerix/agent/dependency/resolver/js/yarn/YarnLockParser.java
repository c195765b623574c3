/*
 * Reads a yarn.lock file line by line into a map from each header descriptor, a name and range, to
 * the section holding its version, resolved URL, integrity and dependency descriptors. Parsing
 * follows indentation alone. Column 0 starts a section, and 2 sets a section field or switches
 * between the dependencies and optionalDependencies lists. 4 adds a child descriptor, and any
 * other depth is skipped. After all lines are read, header descriptors that some section lists
 * under optionalDependencies are marked optional.
 */
package org.lorlerix.agent.dependency.resolver.js.yarn;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnDescriptor;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockFile;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockSection;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Represents a parser of a yarn.lock file.
 */
public class YarnLockParser {

    private final Logger logger = LoggerFactory.getLogger(YarnLockParser.class);

    private static final String VERSION = "version";
    private static final String RESOLVED = "resolved";
    private static final String INTEGRITY = "integrity";
    private static final String OPTIONAL_DEPENDENCIES = "optionalDependencies:";
    private static final String DEPENDENCIES = "dependencies:";
    /**
     * Regex group numbers used by getComponent: 1 is the key of a line, 2 is its value.
     */
    private static final int COMPONENT_NAME = 1;
    private static final int COMPONENT_CONTENTS = 2;

    public YarnLockFile parse(String yarnLockPath) {
        logger.debug("YarnLockParser - parse - START - {}", yarnLockPath);
        List<String> yarnLockLines = FilesUtils.readFileAsList(yarnLockPath);
        YarnLockFile ylf = parseLines(yarnLockLines);
        ylf.setDependencyFile(yarnLockPath);

        // Optional descriptors are gathered only after every section is read, since a header can
        // appear before or after the section that lists it as optional.
        List<YarnDescriptor> optionals = extractOptionalDescriptors(ylf);
        for (YarnDescriptor yarnDescriptor : ylf.getDependencies().keySet()) {
            if (optionals.contains(yarnDescriptor)) {
                yarnDescriptor.setOptional(true);
            }
        }

        logger.debug("YarnLockParser - parse - END - {}", yarnLockPath);
        return ylf;
    }

    private List<YarnDescriptor> extractOptionalDescriptors(YarnLockFile ylf) {
        List<YarnDescriptor> optionals = new LinkedList<>();
        ylf.getDependencies().values()
                .forEach(section -> {
                    for (YarnDescriptor desc : section.getDependencies()) {
                        if (desc.isOptional()) {
                            optionals.add(desc);
                        }
                    }
                });
        return optionals;
    }

    private YarnLockFile parseLines(List<String> yarnLockLines) {
        logger.debug("YarnLockParser - parseLines - START");

        YarnLockFile ylf = new YarnLockFile();

        // These flags are not reset when a new header begins, so an indent-4 line goes to
        // whichever list was last opened.
        boolean inDependencies = false;
        boolean inOptionalDependencies = false;

        // Placeholder target for indented lines that come before the first header; it is never
        // stored in the file.
        YarnLockSection currentSection = new YarnLockSection();
        for (String line : yarnLockLines) {
            logger.debug(line);
            String trimmedLine = line.trim();
            // Counts leading spaces only, so a line indented with tabs is treated as indent 0.
            int indent = getIndentLevel(line);
            switch (indent) {
                case 0:
                    // Blank lines and lines with '#' in column 0 start no section.
                    if (isStartOfBlock(line)) {
                        currentSection = addSectionToYarnLock(line,ylf);
                    }
                    break;
                case 2:
                    if (trimmedLine.startsWith(VERSION)) {
                        currentSection.setVersion(extractVersion(line));
                    }
                    else if (trimmedLine.startsWith(RESOLVED)) {
                        currentSection.setResolved(extractResolvedUrl(line));
                    }
                    else if (trimmedLine.startsWith(INTEGRITY)) {
                        currentSection.setIntegrity(extractIntegritySha512(line));
                    }
                    else if (trimmedLine.startsWith(DEPENDENCIES)) {
                        inDependencies = true;
                        inOptionalDependencies = false;
                    }
                    else if (trimmedLine.startsWith(OPTIONAL_DEPENDENCIES)) {
                        inDependencies = false;
                        inOptionalDependencies = true;
                    }
                    break;
                case 4:
                    if (inDependencies || inOptionalDependencies) {
                        YarnDescriptor yd = extractDescriptorFromDepLine(line);
                        yd.setOptional(inOptionalDependencies);
                        currentSection.getDependencies().add(yd);
                    }
                    break;
                default:
                    logger.debug("YarnLockParser - parseLine - invalid line indentation:\n{}",line);
                    break;
            }
        }

        logger.debug("YarnLockParser - parseLines - END");
        return ylf;
    }

    private YarnLockSection addSectionToYarnLock(String line, YarnLockFile ylf) {
        // Captures each descriptor that ends in ',' or ':', keeping its quotes. For example,
        // "@babel/core@^7.0.0", "@babel/core@^7.1.0": gives two descriptors, and both map to the
        // same new section object.
        Pattern p = Pattern.compile("(\".+?\"|[^ ]+?)[,:]");
        Matcher m = p.matcher(line);
        int descriptorCount = 0;
        YarnLockSection section = new YarnLockSection();
        while (m.find()) {
            String text = m.group(1);
            YarnDescriptor d = parseYarnLockDescriptor(text);
            // A descriptor seen in an earlier header is rebound to this newer section.
            ylf.getDependencies().put(d, section);
            descriptorCount++;
        }
        if (descriptorCount == 0) {
            logger.debug("YarnLockParser - addSectionToYarnLock - failed to extract versions from line - {}", line);
        }
        return section;
    }

    /**
     * A line such as     lodash "^4.17.0" gives name lodash and range ^4.17.0.
     */
    private YarnDescriptor extractDescriptorFromDepLine(String line) {
        String name = getComponent(line, COMPONENT_NAME, "dependency name");
        String version = getComponent(line, COMPONENT_CONTENTS, "dependency version");
        return new YarnDescriptor(name, version);
    }

    private String extractIntegritySha512(String line) {
        return getComponent(line, COMPONENT_CONTENTS, "sha512");
    }

    private String extractResolvedUrl(String line) {
        return getComponent(line, COMPONENT_CONTENTS, "resolved url");
    }

    private String extractVersion(String line) {
        return getComponent(line, COMPONENT_CONTENTS, "version");
    }

    private String getComponent(String line, int index, String componentType) {
        // Optionally quoted key, one space, optionally quoted value: a line like "@babel/core" "^7.0.0"
        // gives group 1 @babel/core and group 2 ^7.0.0, and integrity sha512-x== gives sha512-x==.
        Pattern p = Pattern.compile("\\s+\"?([^\\s\"]+)\"? \"?([^\"]+)\"?");
        Matcher m = p.matcher(line);
        // Only the first match is used; this pattern always has two groups, so indexes 1 and 2
        // both pass. A line with no match gives an empty string.
        if (m.find()&& (m.groupCount()>=index)) {
            return m.group(index);
        }
        logger.debug("YarnLockParser - getComponent - failed to extract {} from line {}", componentType, line);
        return "";
    }

    private int getIndentLevel(String line) {
        int i = 0;
        while ((i< line.length())&&(line.charAt(i)==' ')) {
            i++;
        }
        return i;
    }

    private YarnDescriptor parseYarnLockDescriptor(String s) {
        String cleanString = removeQuotes(s);
        // Splitting at the last '@' keeps a scoped name whole, so @babel/core@^7.0.0 gives
        // @babel/core and ^7.0.0.
        int atSignIndex = cleanString.lastIndexOf("@");
        // A header without '@', such as the "__metadata" block of newer lock files, has no range
        if (atSignIndex < 0) {
            return new YarnDescriptor(cleanString, "");
        }
        String name = cleanString.substring(0,atSignIndex);
        String version = cleanString.substring(atSignIndex+1);
        return new YarnDescriptor(name, version);
    }

    private String removeQuotes(String s) {
        return s.replace("\"", "");
    }

    private boolean isStartOfBlock(String line) {
        return !line.trim().isEmpty() && !isComment(line);
    }

    private boolean isComment(String line) {
        // Only a '#' in column 0 counts as a comment line.
        return line.startsWith("#");
    }

}
