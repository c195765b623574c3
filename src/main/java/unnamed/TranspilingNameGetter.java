/*
 * Sets up a NameGetter from a JavaScript entry file and a transpiled copy next to it, for example
 * "app/main.js" with "app/main_transpiled.js". The name of the copy comes from the canonical path
 * with its extension replaced. The node modules directory is passed to the loader, and the stored
 * path is made relative to it. Any failure, checked or not, is thrown unchanged.
 */
package unnamed;

import java.io.File;

import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;

public final class TranspilingNameGetter extends NameGetter{

	public TranspilingNameGetter(final String target,
			final String mainFile,
			final Type type,
			final String externalNodeModulesDir) {
		try {
			final File main = new File(mainFile);
			final File nodeModulesDir = new File(externalNodeModulesDir);
			final String canonicalPath = main.getCanonicalPath();
			// A path with no "." makes lastIndexOf return -1, and substring then throws. That
			// exception is rethrown below.
			this.ast = JavaScriptAstLoader.parseFile(main, new File(canonicalPath.substring(0, canonicalPath.lastIndexOf(".")) +
					"_transpiled.js"), nodeModulesDir);
			this.method = target;
			this.type = type;
			this.path = relativize(mainFile, externalNodeModulesDir);
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable leaves unchanged without being
		// declared. The RuntimeException return type only lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
