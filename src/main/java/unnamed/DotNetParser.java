/*
 * Parses .NET code by running an external parser as a command on a source file or on one type
 * inside an assembly, then reading the JSON it writes into the shared temp directory through the
 * inherited Gson. Superclasses missing from the parsed file are found by type name in an imports
 * map and parsed recursively through the base parse, so they are cached too. Every other class in
 * the output is registered in the base cache under its own assembly key. Per-type results for the
 * same path are merged into one file object held in fileCache, which reset clears. The imports
 * path, delegates path and imports map persist from one parseNode call to the next.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

public final class DotNetParser extends AnalysisParser {
    /**
     * Static, so the value set by the constructor or by a non-null parserFile in parseNode holds
     * for every instance afterwards.
     */
    private static File parserPath = new File(HierarchyFactory.resolvePath("../../dotNet/DotnetPrioritize/PrioritizeArParser"));
    private final Consumer<String> logger;
    private DotnetVersion version;
    private Tracker tracker = new DefaultTracker();
    private String importsPath;
    private String delegatesPath;
    private Map<String, String> imports;
    /**
     * Public and filled from outside; it maps a requested type name to the name passed to the
     * external command, while the cache file name and the final class lookup keep the original
     * name.
     */
    public Map<String, String> renames;
    private Map<String, ARFile> fileCache = new HashMap<>();

    /**
     * Setting the version on the shared DotnetLoader rebuilds that singleton's resource path,
     * which affects every user of the loader.
     */
    private DotNetParser(final File dotNetParserPath, DotnetVersion dotnetVersion, final Consumer<String> consumer) {
        super();
        parserPath = dotNetParserPath;
        logger = consumer;
        loader = DotnetLoader.instance;
        this.version = dotnetVersion;
        ((DotnetLoader) loader).setVersion(version);
    }

    DotNetParser(final File dotNetParserPath, final Consumer<String> consumer) {
        this(dotNetParserPath, DotnetVersion.DEFAULT, consumer);
    }

    /**
     * Returns a DefaultTracker, so the recorder built by the inherited reset is tied to this
     * object and not to the base class's tracker.
     */
    @Override
    public final Tracker getTracker() {
        return tracker;
    }

    @Override
    protected final void markConstructors(final ARType dotnetAr) {
        dotnetAr.getDescendants()
                .stream()
                .filter(a -> a instanceof ARClass)
                .map(a -> (ARClass)a)
                .forEach(clazz ->
                        clazz.getDirectSubtypes().forEach(e -> {
                            if(e instanceof ARMethod && e.getName().equals(clazz.getName())){
                                ((ARMethod)e).setConstructor(true);}
                        })
                );
    }

    @Override
    @SneakyThrows
    protected final ARType parseNode(final TypeKey typeKey, final String importsJsonPath, final File parserFile) {
        final String filePath = typeKey.filepath;
        String typeName = typeKey instanceof AssemblyTypeKey?
                ((AssemblyTypeKey) typeKey).typeName :
                null;
        if (typeName != null && renames != null) {
            typeName = renames.getOrDefault(typeName, typeName);
        }

        if (parserFile != null) {
            parserPath = parserFile;
        }

        // A missing imports file is ignored and leaves the earlier map in place. delegates.json is
        // only picked up when it sits in the same folder as the imports file.
        if (importsJsonPath != null) {
            importsPath = importsJsonPath;
            String delegates = new File(importsPath).getParent() + File.separatorChar + "delegates.json";
            if (new File(delegates).exists()) {
                delegatesPath = delegates;
            }
            try (FileReader reader = new FileReader(importsPath)) {
                imports = new Gson().fromJson(reader, Map.class);
            } catch (FileNotFoundException ignored) {
            }
        }

        // Example: file "/lib/Core.dll" with type "Ns.A/B" gives "Core.dll(Ns.A_B).json". The same
        // file and type always map to the same name, so a later run overwrites the earlier output.
        String cacheFileName = new File(typeKey.filepath).getName();
        if (typeKey instanceof AssemblyTypeKey) {
            // replace characters that are not allowed in file names
            final String escaped = ((AssemblyTypeKey) typeKey).typeName.replaceAll("[\\\\/:*?\"<>|]", "_");
            cacheFileName += "(" + escaped + ")";
        }

        cacheFileName += ".json";

        final File output = new File(tempDir, cacheFileName).getCanonicalFile();
        // Options that do not apply are passed as null pairs. hasImports also requires the file
        // name to end with "imports.json".
        final DotNetCommand command = new DotNetCommand(parserPath.toString(),
                version,
                "-inputFile",
                filePath,
                "-outputFile",
                output.getCanonicalPath(),
                hasImports() ? "-importJson" : null,
                hasImports() ? importsPath : null,
                hasDelegates() ? "-delegates" : null,
                hasDelegates() ? delegatesPath : null,
                typeName != null ? "-type" : null,
                typeName);

        // A failing command surfaces through the exception handling in parse.
        command.run(parserPath);
        final String content = FileUtils.readFileToString(output, StandardCharsets.UTF_8);
        ARFile file = gson.fromJson(content, ARFile.class);
        // Runs before registerClasses, so the classes cached below already have their superclasses
        // linked.
        file.getDescendants()
                .stream()
                .filter(a -> a instanceof ARClass)
                .map(a -> (ARClass)a)
                .forEach(clazz ->
                        clazz.getSuperClassExpressions()
                                .forEach(s -> {
                                    String name = stripGenerics(s.toString());
                                    // A superclass declared in the same output is linked directly;
                                    // otherwise its name is looked up in the imports map.
                                    ARClass superSource = file.searchDeclaredClass(name);
                                    if (superSource == null) {
                                        // superclass is declared elsewhere: parse it from the DLL listed in the imports file
                                        final ARClass destination;
                                        if (imports == null) {
                                            log("type2DllPath is null, cannot look for " + name);
                                            destination = null;
                                        } else {
                                            String toLookFor = stripGenerics(name);
                                            String containingDllPath = imports.get(toLookFor);
                                            if (containingDllPath != null) {
                                                // Goes through the base parse and its cache, so each
                                                // external superclass is parsed once per reset, and
                                                // its own superclasses are resolved the same way.
                                                destination = (ARClass) super.parse(new AssemblyTypeKey(containingDllPath, toLookFor), importsPath, parserPath);
                                            } else {
                                                log("Failed to find containing DLL for type : " + name + ", check imports file " + importsPath);
                                                destination = null;
                                            }
                                        }
                                        if (destination != null) {
                                            linkSuperclass(destination, clazz);
                                        }
                                    } else {
                                        linkSuperclass(superSource, clazz);
                                    }
                                })

                );

        registerClasses(file, filePath, typeKey);
        // For a per-type parse, the new declarations are folded into the file already held for
        // this path. The merged file is analyzed here because the base parse analyzes only ARFile
        // results, and the requested class is then returned from it.
        if (typeName != null) {
            ARFile mergedFile = mergeFile(file);
            analyze(mergedFile);
            return mergedFile.searchDeclaredClass(((AssemblyTypeKey) typeKey).typeName);
        }
        return file;
    }

    private boolean hasDelegates() {
        return delegatesPath != null;
    }

    private void registerClasses(ARFile file, String filePath, TypeKey typeKey) {
        // Example: parsing type A from a DLL that declares A and B adds only (path, B); A itself
        // is cached by parse under the caller's key. Entries that already exist are not
        // overwritten.
        List<ARClass> foundClasses = file.getDescendants()
                .stream()
                .filter(a -> a instanceof ARClass)
                .map(a -> (ARClass) a)
                .collect(Collectors.toList());
        String typeName = null;
        if (typeKey instanceof AssemblyTypeKey) {
            typeName = ((AssemblyTypeKey) typeKey).typeName;
        }
        for (ARType arType : foundClasses) {
            if (arType.getName().equals(typeName) == false) {
                final AssemblyTypeKey reference = new AssemblyTypeKey(filePath, arType.getName());
                if (cache.getIfPresent(reference) == null) {
                    cache.put(reference, arType);
                }
            }
        }
    }

    // declarations of a file parsed per type are collected into the first parsed instance of that file
    private ARFile mergeFile(ARFile incoming) {
        String path = incoming.getFilepath();

        if (!fileCache.containsKey(path)) {
            fileCache.put(path, incoming);
            return incoming;
        } else {
            ARFile target = fileCache.get(path);
            // Each later instance's declarations are appended to the first one and re-parented to
            // it; nothing checks for declarations that are already there.
            for (ARType toCopy : incoming.getDeclarations()) {
                target.getDeclarations().add(toCopy);
                toCopy.setParent(target);
            }
            return target;
        }
    }

    /**
     * An imports path with any other file name is logged on each call and treated as absent.
     */
    private boolean hasImports() {
        if(importsPath == null){
            return false;
        }
        if (importsPath.endsWith("imports.json")) {
            return true;
        }
        log("An imports json with invalid filename was supplied: " + importsPath);
        return false;
    }

    private void log(String s) {
        if (logger != null) {
            logger.accept(s);
        }
    }

    /**
     * Keeps the text before the first '<': "List<int>" gives "List". When the last '>' is not the
     * final character, as in "Outer<T>.Inner", the result is still "Outer" and the case is logged.
     */
    private String stripGenerics(String s) {
        if (s.contains("<")) {
            int from = s.indexOf('<');
            int to = s.lastIndexOf('>');
            String result = s.substring(0, from);
            if (to < (s.length() - 1)) {
                log("Unexpected class name with generics: " + s + ". After removing: " + result);
            }

            return result;
        }

        return s;
    }

    /**
     * The return value is not used by its callers; the subclass must actually be an ARClass, or
     * the cast fails.
     */
    private static ARClass linkSuperclass(ARClass superclass, ARType subclass) {
        if (superclass == null) {
            return superclass;
        }
        ((ARClass) subclass).expandSuperclasses(Collections.singleton(superclass));
        return superclass;
    }

    @Override
    public final void reset() {
        // The merged files belong to the cache that super.reset throws away, so both are cleared
        // together.
        fileCache.clear();
        super.reset();
    }
}
