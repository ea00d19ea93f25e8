/*
 * A static front for one log4j logger named after AppLog, so tool messages go to a single log
 * category whatever class sends them.
 */
package com.nokia.em.bts.coreasset.application.util;

import org.apache.log4j.Logger;

/**
 * The log of the tools' own code.
 */
public class AppLog {

    private static final Logger LOG = Logger.getLogger(AppLog.class);

    public static void error(String message) {
        LOG.error(message);
    }

    public static void error(String message, Throwable cause) {
        LOG.error(message, cause);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void info(String message, Throwable cause) {
        LOG.info(message, cause);
    }
}
