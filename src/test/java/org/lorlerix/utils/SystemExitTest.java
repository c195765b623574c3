package org.lorlerix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;

class SystemExitTest {

    @AfterEach
    void restore() {
        SystemExit.setSystemTerminator(new DefaultSystemTerminator());
        SystemExit.getPreExitRunners().clear();
    }

    @Test
    void exitRunsCleanupThenRunnersThenTheTerminator() {
        List<String> order = new ArrayList<>();
        CleanupManager.addCleaner(() -> order.add("cleanup"));
        SystemExit.addPreExitRunner(() -> order.add("runner"));
        SystemExit.setSystemTerminator(code -> order.add("terminate " + code));

        SystemExit.exit(StatusCode.ERROR, "bye", SystemExitLogLevel.WARN, true);

        assertEquals(Arrays.asList("cleanup", "runner", "terminate " + StatusCode.ERROR.getValue()), order.subList(order.size() - 3, order.size()));
    }

    @Test
    void failErrorLevelDecidesWhichFailureEndsTheRun() {
        List<Integer> codes = new ArrayList<>();
        SystemExit.setSystemTerminator(codes::add);
        FailErrorLevelHandler handler = FailErrorLevelHandler.getInstance();
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SystemExitTest.class);
        try {
            handler.setFailErrorLevel(null);
            handler.handleFailErrorLevel("only logged", logger, "error");
            assertEquals(0, codes.size());

            handler.setFailErrorLevel("preStep");
            handler.handleFailErrorLevel("other level", logger, "error", true);
            handler.handleFailErrorLevel("pre-step failed", logger, "PRESTEP");
            assertEquals(Arrays.asList(StatusCode.ERROR.getValue()), codes);

            handler.setFailErrorLevel("ALL");
            handler.handleFailErrorLevel("", logger, "error");
            assertEquals(2, codes.size());
        } finally {
            handler.setFailErrorLevel(null);
        }
    }
}
