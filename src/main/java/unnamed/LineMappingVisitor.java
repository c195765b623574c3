package unnamed;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ScriptNode;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;
import lorlerix.analysis.utils.ViaLogger;

public final class LineMappingVisitor implements NodeVisitor {

	private Map<Integer, Integer> lineMap = new HashMap<>();
	private int lineOffset = 7; // offset between the parsed line numbers and the generated lines

	private final ViaLogger logger = ViaLogger.getInstance();

	private static Set<Integer> multiLineMap = new HashSet<>();

	public LineMappingVisitor(final AstRoot ast, final File mapFile) {
		loadMappings(mapFile);
		ast.visit(this);
	}

	@SneakyThrows
	private void loadMappings(final File mapFile) {
		final Gson gson = new Gson();
		final JsonReader jr = new JsonReader(new FileReader(mapFile));
		try {
			final Mapping[] maps = gson.fromJson(jr, Mapping[].class);
			for (final Mapping jm : maps) {
				final Integer generated = jm.getGeneratedLine();
				// Entries with a generated line of zero or less, or with no original line, are
				// skipped; when several entries share a generated line the highest original wins,
				// so 10→3 followed by 10→5 keeps 10→5.
				if (generated > 0 && jm.getOriginalLine() != null) {
					if (!hasMapping(generated))
						lineMap.put(generated, jm.getOriginalLine());
					if (getMappedLine(generated) < jm.getOriginalLine()) { // keep the highest original line
						lineMap.put(generated, jm.getOriginalLine());
					}
				}
			}
		} finally {
			try {
				jr.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final boolean visit(final AstNode n) {
		if (n != null) {
			final int generated = n.getLineno() - lineOffset;
			if (hasMapping(generated)) {
				n.setLineno(getMappedLine(generated));
				if (n instanceof ScriptNode) {
					final int generatedEnd = ((ScriptNode) n).getEndLineno() - lineOffset;
					if (hasMapping(generatedEnd))
						setEndLineno((ScriptNode) n, getMappedLine(generatedEnd));
					else
						logger.log("line mapping: error parsing function:" + ((ScriptNode) n).getSourceName());
				}
			} else {
				if (n.getLineno() <= lineOffset)
					setMappedLine(n, 0);
				else
					setMappedLine(n, Integer.MAX_VALUE);
			}
		}
		return true;
	}

	private Integer getMappedLine(final int generated) {
		return lineMap.get(generated);
	}

	private boolean hasMapping(final int generated) {
		return lineMap.containsKey(generated);
	}

	private void setMappedLine(final AstNode n, final int mapped) {
		n.setLineno(mapped);
		if (n instanceof ScriptNode) {
			setEndLineno((ScriptNode) n, mapped);
		}
	}

	private void setEndLineno(final ScriptNode n, final int mapped) {
		Field f;
		try {
			// The end line is written into ScriptNode's private endLineno field through
			// reflection; if the field is missing or inaccessible, only a log line is written.
			f = ScriptNode.class.getDeclaredField("endLineno");
			f.setAccessible(true);
			f.set(n, mapped);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			logger.log("Error mapping lines, " + n.getSourceName());
		}
	}

}
