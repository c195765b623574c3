package org.lorlerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.utils.DefaultSystemTerminator;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;

class MainTest {

    @TempDir
    Path dir;

    private final List<Integer> codes = new ArrayList<>();

    @AfterEach
    void restore() {
        SystemExit.setSystemTerminator(new DefaultSystemTerminator());
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private Path config(String... lines) throws IOException {
        Path config = dir.resolve("agent.config");
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add("log.files.path=" + dir.resolve("logs"));
        Files.write(config, all, StandardCharsets.UTF_8);
        return config;
    }

    @Test
    void offlineRunWritesTheUpdateRequestOfTheScannedFolder() throws Exception {
        Path app = dir.resolve("app");
        write(app.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"left\":\"1.0.0\"}}");
        write(app.resolve("node_modules/left/package.json"), "{\"name\":\"left\",\"version\":\"1.0.0\"}");
        Path request = dir.resolve("request.json");
        Path config = config("apiKey=org-key", "productName=shop", "projectName=web", "npm.ignoreScripts=true",
                "offline=true", "offline.requestFile=" + request);
        SystemExit.setSystemTerminator(codes::add);

        Main.main(new String[]{"-c", config.toString(), "-d", app.toString()});

        assertEquals(Arrays.asList(StatusCode.SUCCESS.getValue()), codes);
        String json = new String(Files.readAllBytes(request), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"org-key\"") && json.contains("\"shop\"") && json.contains("\"web\""), json);
        assertTrue(json.contains("\"left\"") && json.contains("\"1.0.0\""), json);
    }

    @Test
    void requestFilesAreSentInsteadOfAScanAndAnUnreadableOneEndsTheRun() throws Exception {
        Path request = dir.resolve("request.json");
        Files.createDirectories(dir.resolve("app"));
        SystemExit.setSystemTerminator(codes::add);
        Main.main(new String[]{"-c", config("apiKey=org-key", "projectName=web", "offline=true", "offline.requestFile=" + request).toString(),
                "-d", dir.resolve("app").toString()});
        Path config = config("productName=other", "offline=false");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[]{"-c", config.toString(), "-requestFiles", request.toString()});
        } finally {
            System.setOut(out);
        }
        Main.main(new String[]{"-c", config.toString(), "-requestFiles", dir.resolve("missing.json").toString()});

        assertTrue(printed.toString().contains("Project name: web URL: "), printed.toString());
        assertEquals(Arrays.asList(StatusCode.SUCCESS.getValue(), StatusCode.SUCCESS.getValue(), StatusCode.ERROR.getValue()), codes);
    }
}
