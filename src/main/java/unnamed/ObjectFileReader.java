package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class ObjectFileReader {
	private final File objectFile;
	private final NmRunner nmRunner;
	private final Consumer<String> log;

	/**
	 * Create a reader for the given object file.
	 * @param objectFile The object file to be read.
	 * @param log A consumer for logging messages
	 */
	public ObjectFileReader(final File objectFile, final Consumer<String> log) {
		nmRunner = new NmRunner(objectFile.getParentFile(), log);
		this.objectFile = objectFile;
		this.log = log;
	}

	/**
	 * Returns all symbols that are found in the object file. The symbols of
	 * types D and T and the symbols of types B, C and U are stored as two
	 * separate sets into the result object.
	 * @return All data and code symbols that are present in the object file.
	 */
	public final SymbolSets readSymbols() {
		try {
			final Set<String> textSymbols = new HashSet<>();
			final Set<String> dataSymbols = new HashSet<>();

			if (!objectFile.exists()) {
				throw new IOException("Object file not found: " + objectFile);
			}
			// The existence check above turns a missing file into a clear IOException before nm is
			// run.
			final String output = nmRunner.run(objectFile.toString());
			log.accept("nm runner output for " + objectFile +"\n"+ output);

			for (String line : IOUtils.readLines(new StringReader(output))) {
				// B, C and U lines are tried first; both patterns need a space, one type letter, a
				// space and the symbol at the end of the line.
				final String dataSymbol = firstMatch(line, "^.* [BCU] ([.\\w]+)$");
				final String textSymbol = firstMatch(line, "^.* [DT] ([.\\w]+)$");
				if (dataSymbol != null) {
					dataSymbols.add(dataSymbol);
				} else if (textSymbol != null) {
					textSymbols.add(textSymbol);
				} else {
					log.accept("unsupported nm symbol type: " +line);
				}

			}
			return new SymbolSets(textSymbols, dataSymbols);
		} catch (Throwable t) {
			// Every failure, checked or not, leaves this method unchanged, so callers must not
			// assume only unchecked exceptions escape.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Return null if there is no match for the given pattern in the given line
	 * and return the first matching group, if there are matching groups.
	 */
	private static String firstMatch(final String line, final String regex) {
		// The pattern is compiled again on each call, twice per output line.
		final Matcher m = Pattern.compile(regex).matcher(line);
		if (m.find()) {
			return m.group(1);
		} else
			return null;
	}

	/**
	 * Rethrows the given throwable without declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The unchecked cast lets a checked exception pass without a throws clause; the declared
		// return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
