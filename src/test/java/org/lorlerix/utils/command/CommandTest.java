package org.lorlerix.utils.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CommandTest {

    private static final String TMP = System.getProperty("java.io.tmpdir");

    @Test
    void capturesOutputAndErrorOfACommand() {
        Command command = new Command(TMP, "bash", "-c", "echo hi; echo err 1>&2");
        assertTrue(command.execute());
        assertEquals(Collections.singletonList("hi"), command.getOutputLines());
        assertEquals(Collections.singletonList("err"), command.getErrorOutputLines());
        assertEquals(0, command.getExitStatus());
    }

    @Test
    void failingCommandTimeoutAndSecondRun() {
        Command failing = new Command(TMP, "bash", "-c", "exit 3");
        assertFalse(failing.execute());
        assertEquals(3, failing.getExitStatus());
        // a second execute is refused and keeps the first result
        assertFalse(failing.execute());

        Command slow = new Command(TMP, "sleep", "5").setTimeout(1);
        assertFalse(slow.execute());
        assertTrue(slow.isTimeOutErrorInProcess());
    }

    @Test
    void interruptedWaitStopsTheChildAndFails() throws Exception {
        File marker = new File(TMP, "command-test-marker-" + System.nanoTime());
        Thread.currentThread().interrupt();
        boolean result = new Command(TMP, "bash", "-c", "sleep 1; touch " + marker).execute();
        boolean interrupted = Thread.interrupted();
        Thread.sleep(2000);
        assertFalse(result);
        assertTrue(interrupted);
        assertFalse(marker.delete());
    }

    @Test
    void scriptFileRunsItsLines() throws Exception {
        String script = CommandUtils.createScriptFile("echo one", "echo two");
        File file = new File(script);
        assertTrue(file.getName().endsWith("_script.sh"));
        assertTrue(file.canExecute());
        assertEquals("#!/bin/bash", Files.readAllLines(file.toPath()).get(0));

        Command run = new Command(TMP, script);
        assertTrue(run.execute());
        assertEquals(Arrays.asList("one", "two"), run.getOutputLines());
    }

    @Test
    void secretArgumentsAreMasked() {
        assertEquals(Arrays.asList("u", "--password", "******"),
                CommandUtils.getPrintableArgs(Arrays.asList("u", "--password", "x"), Collections.singletonList("--password")));
    }
}
