/*
 * Gathers every class-path entry into one directory of symbolic links named cp_symlinks, placed
 * beside the scanned directory, and returns that directory.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs jdeps via class-path directory with symlinks to all directories and jars on the class-path.
 */
public final class SymlinkClassPathResolver extends DirectoryDotRunner {

	public SymlinkClassPathResolver(final String jdepsPath, final File dirToScan, final boolean multiRelease) {
		super(jdepsPath, dirToScan, multiRelease);
	}

	@Override
	protected final File prepareDirectory(final String classPath) {
		try {
			final File systemClassPathDirectory = Paths.get(dir.getParent(), "cp_symlinks").toFile();
			ClasspathDotRunner.ensureDirectory(systemClassPathDirectory.getCanonicalPath());
			// Entries go into a set, so duplicates give one link; /a/lib.jar and /b/classes become
			// cp_symlinks/lib.jar and cp_symlinks/classes.
			final Set<File> classPathEntries = ArchiveUtils.splitClasspath(classPath).stream()
					.map(File::new)
					.collect(Collectors.toSet());
			for (final File entry : classPathEntries) {
				// Add the symlink of the file/dir to the class-path directory
				final Path symlink = Paths.get(systemClassPathDirectory.getCanonicalPath(), entry.getName());
				// Any existing path with that name, even a dangling link, is kept, so two entries
				// that share a file name yield only one link.
				if (!Files.exists(symlink, LinkOption.NOFOLLOW_LINKS)) {
					Files.createSymbolicLink(symlink, entry.toPath().toAbsolutePath());
				}
			}
			return systemClassPathDirectory;
		} catch (final IOException e) {
			throw new RuntimeException("Couldn't create class-paths directory with symlinks", e);
		}
	}
}
