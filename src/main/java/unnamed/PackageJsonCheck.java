/*
 * Validates that appPath names a package.json file whose main entry exists. validate checks in
 * turn the file name, that the absolute path has no spaces, and the entry file. It sets a message
 * and returns false at the first failure, and clears the message on success.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public final class PackageJsonCheck extends AbstractCheck {

    private static final Gson gson = new Gson();

    private String errorMessage;

    public PackageJsonCheck() {
    }

    @Override
    public boolean validate() {
        File packageJson;
        File appPathFile = getAppPathFile();
        // Any file name ending in package.json passes this test, for example app-package.json.
        if ((appPathFile.isFile() && (appPathFile.getName().endsWith("package.json"))) == true) {
            packageJson = appPathFile;
        } else {
            packageJson = null;
        }

        if (packageJson == null) {
            errorMessage = "Invalid appPath. The path should point to a package.json file with a valid main entry.";
            return false;
        }

        if (packageJson.getAbsolutePath().contains(" ")) {
            errorMessage = "Invalid appPath. A path with spaces is not supported in JavaScript scans.";
            return false;
        }

        String entryFileName = readMainEntry(packageJson);
        boolean success;
        if (entryFileName == null) {
            success = false;
        } else {
            // The entry resolves against the directory that holds package.json, and only its
            // existence is tested.
            File entryFile = new File(packageJson.getParent(), entryFileName);
            success = entryFile.exists();
        }

        if (success == false) {
            errorMessage = "Invalid appPath. The path should point to a package.json file with a valid main entry.";
            return false;
        }

        errorMessage = null;
        return true;
    }

    private static String readMainEntry(File packageJson) {
        String str = null;
        try (BufferedReader reader = Files.newBufferedReader(packageJson.toPath())) {
            Map<String, Object> json = gson.fromJson(reader, Map.class);

            // A missing main falls back to index.js. A non-string main, or JSON that cannot be
            // read, gives null and fails validation.
            Object main = json.getOrDefault("main", "index.js");
            if (main instanceof String) {
                str = (String) main;
            }

            return str;
        }
        catch (JsonSyntaxException | IOException ignored) {
            return null;
        }
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
