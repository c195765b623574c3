package org.lorlerix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.utils.DefaultSystemTerminator;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.SystemExit;

class FSAConfigurationManagerTest {

    @TempDir
    Path dir;

    @Test
    void commandLineOverEnvironmentOverConfigFile() throws Exception {
        Path configFile = dir.resolve("agent.config");
        Files.write(configFile, Arrays.asList("# settings", "apiKey=fileKey", "projectName=fileProject",
                "productName=fileProduct", "userKey=fileUser", "commandTimeout=120",
                "includes=**/*.jar \\", "  **/*.js", "headers={\"X-Trace\":\"1\"}"), StandardCharsets.UTF_8);
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ConfigDump.class.getName(),
                "-c", configFile.toString(), "-apiKey", "cmdKey", "-d", "dirA");
        pb.environment().put("WS_APIKEY", "envKey");
        pb.environment().put("WS_PROJECTNAME", "envProject");
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());

        assertTrue(output.contains("apiKey=cmdKey (String)"), output);
        assertTrue(output.contains("projectName=envProject (String)"), output);
        assertTrue(output.contains("productName=fileProduct (String)"), output);
        assertTrue(output.contains("commandTimeout=120 (Integer)"), output);
        assertTrue(output.contains("includes=[**/*.jar, **/*.js] (String[])"), output);
        assertTrue(output.contains("cmd.d.scan.target=[dirA]"), output);
        assertTrue(output.contains("errors=[]"), output);
    }

    @Test
    void collectedErrorsEndTheRunWithTheErrorCode() {
        Map<String, Object> props = new HashMap<>();
        props.put("projectName", "demo");
        props.put("docker.scanImages", "true");
        props.put("docker.scanContainers", "true");
        props.put("commandTimeout", "abc");
        props.put("headers", "notjson");
        props.put("failErrorLevel", "sometimes");
        FSAConfigurationManager config = new FSAConfigurationManager(props);

        List<String> errors = config.getErrors();
        assertEquals(5, errors.size(), errors.toString());
        assertTrue(errors.contains("Could not retrieve apiKey property"), errors.toString());
        assertEquals(900, config.getPropertyAsInteger("commandTimeout"));
        assertEquals(Arrays.asList("."), config.getDependencyDirs());

        List<Integer> codes = new ArrayList<>();
        SystemExit.setSystemTerminator(codes::add);
        try {
            config.exitOnConfigurationErrors();
        } finally {
            SystemExit.setSystemTerminator(new DefaultSystemTerminator());
        }
        assertEquals(Arrays.asList(StatusCode.ERROR.getValue()), codes);
    }

    @Test
    void parsedCommandLineArgsAreUsed() {
        CommandLineArgs cmdArgs = new CommandLineArgs();
        cmdArgs.parseCommandLine(new String[]{"-noConfig", "true", "-apiKey", "cmdKey", "-d", "dirA"});
        FSAConfigurationManager config = new FSAConfigurationManager(cmdArgs);
        assertEquals("cmdKey", config.getPropertyAsString("apiKey"));
        assertEquals(Arrays.asList("dirA"), config.getDependencyDirs());
    }

    @Test
    void argsWithOneDirectoryBesideAPropertyMap() {
        Map<String, Object> props = new HashMap<>();
        props.put("apiKey", "k");
        props.put("d", "dirA");
        FSAConfigurationManager config = new FSAConfigurationManager(new String[]{"-d", "dirB"}, props);
        assertEquals(Collections.singleton("dirA"), config.getAppPathsToDependencyDirs().get("defaultKey"));
    }
}
