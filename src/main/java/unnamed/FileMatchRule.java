package unnamed;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The type File match rule.
 */
public final class FileMatchRule {
    /**
     * The Matches all.
     */
    public boolean matchesAll = false;
    /**
     * The Matches none.
     */
    public boolean matchesNone = false;
    /**
     * The Has pattern.
     */
    public boolean hasPattern = false;
    /**
     * The Has directory.
     */
    public boolean hasDirectory = false;
    /**
     * The Has extension.
     */
    public boolean hasExtension = false;
    /**
     * The Pattern.
     */
    public String pattern = null;
    /**
     * The Extension.
     */
    public String extension = null;
    /**
     * The Directory.
     */
    public String directory = null;
    /**
     * The Suffix.
     */
    public String suffix = null;
    /**
     * Decides how this rule is compared against a file; the no-argument constructor leaves it
     * null, so matches then throws.
     */
    private ScopeMatcher matcher;
    /**
     * The Description.
     */
    public String description;

    /**
     * Instantiates a new File match rule.
     *
     * @param pattern   the pattern
     * @param extension the extension
     * @param directory the directory
     * @param matcher   the matcher
     */
    public FileMatchRule(String pattern, String extension, String directory, ScopeMatcher matcher) {
        this.pattern = pattern;
        this.extension = extension;
        this.directory = directory;
        this.matcher = matcher;
        // The has-flags are true only for non-blank values, so whitespace-only pattern, extension
        // or directory values count as absent.
        this.hasPattern = StringUtils.isNotBlank(this.pattern);
        this.hasDirectory = StringUtils.isNotBlank(this.directory);
        this.hasExtension = StringUtils.isNotBlank(this.extension);
    }

    /**
     * Instantiates a new File match rule.
     *
     * @param pattern   the pattern
     * @param extension the extension
     * @param directory the directory
     */
    public FileMatchRule(String pattern, String extension, String directory) {
        this.pattern = pattern;
        this.extension = extension;
        this.directory = directory;
        // Without an explicit matcher, an ExactScopeMatcher is used.
        this.matcher = new ExactScopeMatcher();
        this.hasPattern = StringUtils.isNotBlank(this.pattern);
        this.hasDirectory = StringUtils.isNotBlank(this.directory);
        this.hasExtension = StringUtils.isNotBlank(this.extension);
    }

    /**
     * Instantiates a new File match rule.
     */
    public FileMatchRule() {
    }


    /**
     * Matches boolean.
     *
     * @param requestedFile the requested file
     * @return the boolean
     */
    public final boolean matches(ARType requestedFile) {
        // Matching is fully delegated to the matcher, which reads this rule's public fields.
        return matcher.matches(this, requestedFile);
    }
}
