/*
 * Produces a Rhino AST for a script, caching up to 1000 results keyed by file alone, so a repeat
 * call with the same file returns the cached tree whatever sourceFile and baseDir are. A load runs
 * a Node.js parser script on file, reads the module text for sourceFile, writes it to a temporary
 * copy beside sourceFile and parses that copy with Rhino. It then rewrites line numbers from a
 * _transpiled.map file next to file.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public class JavaScriptAstLoader {

	private static final Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();

	private static final JarLocator jarLocator = JarLocator.INSTANCE;
	/**
	 * Outer key is the current thread's name and inner key the source name; the sets accumulate
	 * across calls and nothing in this class clears them.
	 */
	public static Map<String, Map<String, Set<String>>> transpileErrors = new ConcurrentHashMap<>();

	@SneakyThrows
	public static AstRoot parseFile(final File file, final File sourceFile, final File baseDir) throws ExecutionException {
		return astCache.get(file, () -> {

			final String userDir = System.getProperty("user.dir");

			/*
			 * script path
			 */
			final String scriptPath = "NodeJsJavaScriptAST/javaScriptParser.js";

			String scriptFolderPath;
			// The Node script is looked up under the jar extraction directory when extraction
			// applies, and otherwise under the parent of the working directory.
			if (jarLocator.shouldExtract()) {
				scriptFolderPath = Paths.get(jarLocator.extractionDir.toString()).toString();
			} else {
				scriptFolderPath = Paths.get("../").toFile().getCanonicalPath();
			}
			final File script = Paths.get(scriptFolderPath).resolve(scriptPath).toFile();

			final String[] nodeArgs = { "node", script.getCanonicalPath(), file.getCanonicalPath() };

			final String nodeCWD = Paths.get(userDir).toAbsolutePath().toString();
			final MergedOutputProcessRunner pr = new MergedOutputProcessRunner(nodeCWD, nodeArgs);

			final int res = pr.run();
			// A non-zero exit aborts the load; the process output itself is not read.
			if (res != 0) {
				throw new Exception("Can not run: " + new Gson().toJson(nodeArgs));
			}
			final ModuleSource moduleSource = SourceModuleLoader.loadModule(baseDir, sourceFile);
			final StringBuilder astOut = new StringBuilder();
			try (final Reader is = new InputStreamReader(moduleSource.openStream())) {
				int c;
				while ((c = is.read()) != -1)
					astOut.append((char) c);
			}

			// The temporary copy is created in sourceFile's directory, which therefore becomes the
			// directory of the AST's source name.
			final File tempScript = File.createTempFile("______", "__EUA__" + sourceFile.getName(), sourceFile.getParentFile());
			String tempMapPath = null;
			AstRoot ast = null;
			try {
				try (BufferedWriter writer = Files.newBufferedWriter(tempScript.toPath())) {
					writer.write(astOut.toString());
				}

				final String tempJSPath = tempScript.getCanonicalPath();

				final String originalFilepath = file.getName();

				// comment out shebang lines so Rhino can parse the script
				final String originalSourceScript = String.join(System.lineSeparator(), Files.readAllLines(Paths.get(tempJSPath)).stream().map(JavaScriptAstLoader::commentShebang).collect(Collectors.toList()));

				// Errors go to this reporter so they can be copied into transpileErrors after
				// parsing.
				final CollectingErrorReporter errorReporter = new CollectingErrorReporter();

				final CompilerEnvirons compilerEnv = new CompilerEnvirons();
				compilerEnv.setErrorReporter(errorReporter);
				compilerEnv.setReservedKeywordAsIdentifier(true);
				compilerEnv.setIdeMode(true);

				final Parser parser = new Parser(compilerEnv, compilerEnv.getErrorReporter());

				final AstRoot parsedAst = parser.parse(originalSourceScript, tempJSPath, 1);

				final File sourceDir = new File(tempJSPath).getParentFile();
				String sourceName = originalFilepath;
				// For example app.js gives sourceName app and AST source name <dir>/app.js, while
				// app.ts stays app.ts and gives <dir>/app.ts.js; functions get the bare
				// sourceName.
				if (sourceName.endsWith(".js")) {
					sourceName = FilenameUtils.removeExtension(sourceName);
				}
				parsedAst.setSourceName(new File(sourceDir, sourceName + ".js").getCanonicalPath());

				new FunctionSourceNameVisitor(parsedAst, sourceName);

				if (errorReporter.errors.size() > 0) {
					if (!transpileErrors.containsKey(Thread.currentThread().getName())) {
						transpileErrors.put(Thread.currentThread().getName(), new HashMap<>());
					}
					if (!transpileErrors.get(Thread.currentThread().getName()).containsKey(sourceName)) {
						transpileErrors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<String>());
					}
					transpileErrors.get(Thread.currentThread().getName()).get(sourceName).addAll(errorReporter.errors);
				}

				ast = parsedAst;

				final String canonicalPath = file.getCanonicalPath();

				// Everything from the last dot of file's canonical path is replaced, so /x/app.js
				// gives /x/app_transpiled.map.
				tempMapPath = canonicalPath.substring(0, canonicalPath.lastIndexOf(".")) + "_transpiled.map";

				new LineMappingVisitor(ast, new File(tempMapPath));

			} catch (final Exception ex) {
				// Any failure while converting is only logged, and ast stays null.
				ViaLogger.getInstance().log(MessageCode.EUA110 + ": " + file.toString() + "failed to convert");
			} finally {
				// Cleanup removes the temporary copy, sourceFile itself and the map file, whether
				// or not parsing succeeded.
				tempScript.delete();
				sourceFile.delete();
				if (tempMapPath != null) {
					new File(tempMapPath).delete();
				}
			}

			assert (ast != null);
			return ast;
		});
	}

	private static String commentShebang(final String ln) {
		if (ln.startsWith("#!")) {
			return "//" + ln;
		} else {
			return ln;
		}
	}

}
