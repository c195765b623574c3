/*
 * Turns a method-level call graph into a file-level dependency graph in DOT text by mapping each
 * source key's called methods to their declaring files. The text is built once and cached, and
 * fileEntries and fileDependents are filled only during that first toDigraph call, so they stay
 * empty until it has run.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.ViaLogger;

public final class DotGraphBuilder {

	private static final ViaLogger logger = ViaLogger.INSTANCE;

	private final Map<String, String> methodFiles;
	private final Map<String, Set<String>> callGraph;

	public final Map<String, ValueHolder> fileEntries = new HashMap<>();
	public final Map<String, Set<String>> fileDependents = new HashMap<>();

	private String dotGraph;

	public DotGraphBuilder(final Map<String, String> methodFiles, final Map<String, Set<String>> callGraph) {
		this.methodFiles = methodFiles;
		this.callGraph = callGraph;
	}

	public final String toDigraph() {
		if (dotGraph == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("digraph \"C_files_graph\" {\r\n");
			for (final String src : callGraph.keySet()) {
				final Set<String> methods = callGraph.get(src);
				for (final String method : methods) {
					final String dst = methodFiles.get(method);
					if (dst != null) {
						fileEntries.putIfAbsent(dst, new ValueHolder());
						fileEntries.get(dst).entries.put(src, method);
						fileDependents.putIfAbsent(src, new HashSet<>());
						// add returns false for a pair already seen, so each edge is written once;
						// two calls from a.c into methods of b.c give a single a.c -> b.c line.
						if (fileDependents.get(src).add(dst))
							sb.append("\"").append(src).append("\" -> \"").append(dst).append("\"\r\n");
					} else
						logger.log("Method without declaring file: " + method);
				}
			}
			sb.append("}");
			dotGraph = sb.toString();
		}
		return dotGraph;
	}

}
