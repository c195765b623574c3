package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Identity for primitive library using name and absolute path
 */
public final class LibraryIdentity {
    final String artifactName;
    final String location;
    public final int line;

    /**
     * absolutePath is stored as given. Canonicalisation happens only inside equals.
     */
    public LibraryIdentity(String artifactName, String absolutePath, int line) {
        this.artifactName = artifactName;
        this.location = absolutePath;
        this.line = line;
    }

    @Override
    public final int hashCode() {
        // The location is left out, since equals compares it by canonical path.
        return Objects.hash(artifactName, line);
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        LibraryIdentity that = (LibraryIdentity)obj;

        if (!this.artifactName.equals(that.artifactName))
            return false;
        if (this.line != that.line)
            return false;

        //locations are equal when their canonical paths match
        try {
            // Equal canonical paths match, so "a/../b" and "b" compare equal. Each call touches
            // the filesystem.
            return new File(location).getCanonicalPath().compareTo(new File(that.location).getCanonicalPath()) == 0;
        } catch (IOException e) {
            System.err.print("Failed to compare objects " + this.location + " " +that.location);
            // A canonicalisation failure makes the objects unequal, even when both hold the same
            // location string.
            return false;
        }
    }

}
