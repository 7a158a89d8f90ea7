/*
 * Thin wrapper over java.util.logging. The shared instance logs under this class's name, while
 * getLogger returns a new wrapper on each call, named after the given class.
 */
package kd.ebg.receipt.common.framework.frame;

import java.util.logging.Logger;

/**
 * 日志，基于java.util.logging
 */
public class EBGLogger {
    private static final EBGLogger INSTANCE = new EBGLogger(Logger.getLogger(EBGLogger.class.getName()));
    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return new EBGLogger(Logger.getLogger(clazz.getName()));
    }

    public void info(String msg) {
        logger.info(msg);
    }
}
