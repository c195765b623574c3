/*
 * Record of a source file identified by its canonical path, with name set to the last path
 * element. Names added through addName collect in a mutable HashSet, which getNames returns
 * directly. Equality and hashing use only name and path, so an instance stays a stable set or map
 * key while names are added.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class SourceFile
{
    private final Set<String> names;
    private final Path path;
    public final String name;

    public SourceFile(final Path path)
    {
        names = new HashSet<>();
        // Canonicalising here makes two paths to the same file, such as "x/../b.cs" and "b.cs",
        // compare equal; an IOException is rethrown as a RuntimeException.
        this.path = canonicalPath(path);
        name = this.path.toFile().getName();
    }

    private static Path canonicalPath(final Path path)
    {
        try
        {
            return path
                .toFile()
                .getCanonicalFile()
                .toPath();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed getting canonical path for " + path, e);
        }
    }

    public final Set<String> getNames()
    {
        return names;
    }

    public final Path getPath()
    {
        return path;
    }

    public final void addName(final String name)
    {
        // The set ignores duplicate names.
        names.add(name);
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        SourceFile that = (SourceFile) o;

        return Objects.equals(name, that.name) &&
            Objects.equals(path, that.path);
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(name, path);
    }

    @Override
    public final String toString()
    {
        return name;
    }
}
