package org.lorlerix.utils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Decides whether a resolver failure ends the run. The setting "failErrorLevel" names the kind of
 * failure that is fatal: "ALL" (any), "error" or "preStep" (compared without regard to case); when
 * it is blank, failures are only logged.
 */
public class FailErrorLevelHandler {

    public static final String ALL = "ALL";
    public static final String ERROR = "error";
    public static final String PRE_STEP = "preStep";

    private static final FailErrorLevelHandler instance = new FailErrorLevelHandler();

    private String failErrorLevel;

    private FailErrorLevelHandler() {
    }

    public static FailErrorLevelHandler getInstance() {
        return instance;
    }

    public void setFailErrorLevel(String failErrorLevel) {
        this.failErrorLevel = failErrorLevel;
    }

    public void handleFailErrorLevel(String message, Logger logger, String level) {
        handleFailErrorLevel(message, logger, level, false);
    }

    /**
     * Logs the failure and, when the configured level covers this failure's level, ends the run
     * with StatusCode.ERROR.
     */
    public void handleFailErrorLevel(String message, Logger logger, String level, boolean impactAnalysis) {
        boolean fatal = StringUtils.isNotBlank(failErrorLevel)
                && (ALL.equalsIgnoreCase(failErrorLevel) || failErrorLevel.equalsIgnoreCase(level));
        if (fatal) {
            String exitMessage = StringUtils.isBlank(message) ? "A failure of level '" + level + "' occurred, failErrorLevel=" + failErrorLevel : message;
            SystemExit.exit(StatusCode.ERROR, exitMessage, SystemExitLogLevel.ERROR, true);
        } else if (StringUtils.isNotBlank(message)) {
            logger.warn(impactAnalysis ? message + " (impact analysis)" : message);
        }
    }
}
