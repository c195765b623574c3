package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public final class NodeModuleUtils
{
  private static ViaLogger log = ViaLogger.getInstance();

  /** Helper function - reads given key value from given package json (packageJsonFile) and resolves it relative to dir.
   *  If the resolved file does not exist or is not a js file, and the same path with ".js" appended exists, that file is used.
   *  Returns the canonical path of the resolved file, or defaultPath if the key does not exist or the file is not valid json.
   * */
  private static String resolveJsonEntry(File dir, String keyName, String defaultPath, File packageJsonFile) throws IOException {
    // Read with the platform default charset.
    String jsContent = FileUtils.readFileToString(packageJsonFile);
    try {
      JSONObject jsonObj = new JSONObject(jsContent);
      if (jsonObj.has(keyName)) {
        String mainfileRelPath;
        mainfileRelPath = jsonObj.getString(keyName);
        File mainFile = new File(dir, mainfileRelPath);

        // Adds ".js" when the entry is missing or lacks the extension, e.g. "lib/main" becomes
        // "lib/main.js" if that file exists; otherwise the unchanged path is kept even if it does
        // not exist.
        if (!mainFile.exists() || !mainFile.getName().endsWith(".js")) {
          if (new File(mainFile.getCanonicalPath() + ".js").exists()) {
            mainFile = new File(mainFile.getCanonicalPath() + ".js");
          }
        }
        defaultPath = mainFile.getCanonicalPath();
      }
    } catch (JSONException e) {
      // Invalid JSON is only logged, so the caller gets the defaultPath it passed in.
      log.log("exception reading " + packageJsonFile + " as json -> " + e.getMessage());
    }
    return defaultPath;
  }

  /**
   * Finds the value of a specified key in a 'package.json' file. Only top-level fields are allowed
   *
   * @param dir Path to the directory containing the package.json file
   * @param keyName Name of the top-level key containing the wanted value.
   * @return The value given by {@code keyName} in {@code package.json}, or {@code null} if the key could not be found.
   * @throws IOException if the package.json file could not be read
   */
  public static String readPackageField(final File dir, final String keyName) throws IOException
  {
    // A missing or non-directory path gives null rather than an exception.
    if (!dir.isDirectory())
    {
      return null;
    }

    File packageJson = new File(dir, "package.json");
    if (packageJson.isFile())
    {
      final String jsonStr = FileUtils.readFileToString(packageJson);
      // Unlike resolveJsonEntry, a JSONException from malformed JSON or a non-string value is not
      // caught here.
      final JSONObject json = new JSONObject(jsonStr);

      if (json.has(keyName))
      {
        return json.getString(keyName);
      }
    }

    return null;
  }

    /**
    * Checks if the given {@code dir} contains a dependency on {@code module} in its 'package.json'
    *
    * @param dir Path to the directory containing the package.json file
    * @param module Name of the module to be checked for dependency
    * @return {@code true} if the given module is in the dependencies section of 'package.json' and
    *     {@code false} otherwise.
    * @throws IOException if the package.json file could not be read
    */
  public static boolean hasDependency(final File dir, final String module) throws IOException
  {
    // Unlike readPackageField, a missing directory throws instead of returning false.
    if (!dir.isDirectory())
    {
      throw new AnalysisException("Could not open package.json file: " + dir.toString());
    }

    File packageJson = new File(dir, "package.json");
    if (packageJson.isFile())
    {
      final String jsonStr = FileUtils.readFileToString(packageJson);
      final JSONObject json = new JSONObject(jsonStr);

      if (json.has("dependencies"))
      {
        JSONObject deps = json.getJSONObject("dependencies");
        return deps.has(module);
      }
    }

    return false;
  }

  /**
   * Get the main js file relative to this module
   * @return Main js entry point of the module, or {@code null} if none was found and {@code pMustFind} is false
   * @throws IOException if a canonical path or the package.json file could not be read
   */
  public static File resolveMainFile(File pModuleDirectory, boolean pMustFind) throws IOException {
    File moduleDirectory = pModuleDirectory;
    // Walks up to the package directory directly under node_modules or an @scope folder; paths
    // outside node_modules are used as given.
    while (moduleDirectory.getParentFile() != null &&
            !moduleDirectory.getParentFile().getName().equals("node_modules") &&
            !moduleDirectory.getParentFile().getName().startsWith("@") &&
            moduleDirectory.getPath().contains("node_modules")){
      moduleDirectory = moduleDirectory.getParentFile();
    }

    File dir = moduleDirectory;

    //this is the directory of the module - we want the main entry js of this module - it can be one of the following:
    //1. dir path to a dir that contains package.json file that contains "main" field which define the entry file path...
    //2. index.js
    //3. dirname.js
    File mainFile = null;
    String keyName = "main";
    //first look for package.json
    final String moduleName = moduleDirectory.getName();
    String defaultPath = null;
    if (dir.isDirectory()) {
      File packageJson = new File(dir, "package.json");
      if (packageJson.isFile()) {
        // defaultPath stays null when the file has no "main" or is not valid JSON, which leads to
        // the index.js rule below.
        defaultPath = resolveJsonEntry(dir, keyName, defaultPath, packageJson);
      }
      if (defaultPath == null){
        //2. take the main file according to the index.js rule:
        mainFile  = new File(dir.getCanonicalPath() + File.separator + "index.js");
        if (!mainFile.exists()){
          //3. else: if there is no index.js, we assume the main js of the module is: moduleName + ".js"
          mainFile = new File(dir.getCanonicalPath() + File.separator + moduleName + ".js");
          if (!mainFile.exists()){
            mainFile = null;
          }
        }
      }
      else
      {
        mainFile = new File(defaultPath);
        // A "main" naming a directory resolves to its index.js, or to null if that is absent.
        if (mainFile.isDirectory())
        {
          final String mainFileFromJson = new File(new File(defaultPath).getCanonicalPath() + File.separator + "index.js").getPath();
          if (new File(mainFileFromJson).exists())
          {
            mainFile = new File(mainFileFromJson);
          }
          else
          {
            mainFile = null;
          }
        }
      }
    }
    if (mainFile != null && mainFile.exists()){
      return mainFile;
    }
    else{
      String moduleRelPath = " The module in path " + moduleDirectory.getCanonicalPath() + " does not point to a valid entry file.";
      String message = String.format(" The module %s does not point to a valid entry file (%s).", moduleDirectory.getName(), moduleDirectory.getCanonicalPath());
      // pMustFind turns a missing entry into an exception; otherwise it is logged and null is
      // returned.
      if (pMustFind)
      {
        ViaLogger.getInstance().error(MessageCode.EUA250, message, moduleRelPath);
        throw new AnalysisException("Failed to get main file of module " + moduleDirectory.getName());
      }
      else
      {
        ViaLogger.getInstance().error(MessageCode.EUA255, message , moduleRelPath);
      }
    }
    return null;
  }

  /**
   * Tries to read the package name and version fields from the package.json file in the given directory.
   *
   * @param modulePath directory containing the package.json, or a file inside that directory
   * @return The package identifier, or an empty optional if name or version could not be read
   */
  public static Optional<ModuleRef> findPackageId(final String modulePath)
  {
    try
    {
      File dir = new File(modulePath);
      // A file path is replaced by its parent so the package.json beside it is read.
      if (!dir.isDirectory())
      {
        dir = dir.getParentFile();
      }
    
      final String name = readPackageField(dir, "name");
      final String version = readPackageField(dir, "version");
  
      if (name != null && version != null)
      {
        return Optional.of(new ModuleRef(name, version));
      }
    }
    catch (final IOException | JSONException e)
    {
      log.log(MessageCode.EUA110 + ": failed to read package identifier in " + modulePath);
    }
    
    return Optional.empty();
  }
}
