package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules by which the require graph finds a module's entry file.
 */
class NodeModuleUtilsTest {

    @TempDir
    Path dir;

    @Test
    void theEntryFileIsMainThenIndexJsThenTheFolderNameJs() throws IOException {
        File byMain = write("node_modules/a/package.json", "{\"main\": \"lib/start\"}").getParentFile();
        File mainFile = write("node_modules/a/lib/start.js", "");
        File byFolder = write("node_modules/b/package.json", "{\"main\": \"src\"}").getParentFile();
        File folderIndex = write("node_modules/b/src/index.js", "");
        File byIndex = write("node_modules/c/package.json", "{}").getParentFile();
        File index = write("node_modules/c/index.js", "");
        File byName = write("node_modules/d/d.js", "").getParentFile();

        assertEquals(mainFile.getCanonicalFile(), NodeModuleUtils.resolveMainFile(new File(byMain, "lib/deep"), true).getCanonicalFile());
        assertEquals(folderIndex.getCanonicalFile(), NodeModuleUtils.resolveMainFile(byFolder, true).getCanonicalFile());
        assertEquals(index.getCanonicalFile(), NodeModuleUtils.resolveMainFile(byIndex, true).getCanonicalFile());
        assertEquals(new File(byName, "d.js").getCanonicalFile(), NodeModuleUtils.resolveMainFile(byName, true).getCanonicalFile());
    }

    @Test
    void aModuleWithoutEntryFileIsAnErrorOnlyWhereItMustBeFound() throws IOException {
        File empty = write("node_modules/e/other.js", "").getParentFile();

        assertNull(NodeModuleUtils.resolveMainFile(empty, false));
        assertThrows(AnalysisException.class, () -> NodeModuleUtils.resolveMainFile(empty, true));
    }

    @Test
    void aMainThatNamesAMissingFileGivesNoEntryWhereItNeedNotBeFound() throws IOException {
        File missingMain = write("node_modules/f/package.json", "{\"main\": \"missing.js\"}").getParentFile();

        assertNull(NodeModuleUtils.resolveMainFile(missingMain, false));
    }

    @Test
    void aPackageJsonWithANumberAsVersionGivesNoPackageId() throws IOException {
        File numberVersion = write("node_modules/g/package.json", "{\"name\": \"g\", \"version\": 1}").getParentFile();

        assertEquals(Optional.empty(), NodeModuleUtils.findPackageId(numberVersion.getPath()));
    }

    private File write(String name, String text) throws IOException {
        File file = dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
