/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs to System.out (debug, info, warn) and System.err (error, fatal), looked up at each call so that
 * a redirected stream gets the lines. The level is the system property "fdm.log.level"
 * (DEBUG, INFO, WARN, ERROR or FATAL; INFO when unset).
 */
public final class BaseLogger {
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    private final String name;

    private BaseLogger(String name) {
        this.name = name;
    }

    public static BaseLogger getBaseLogger(Class<?> cls, SubSystem subSystem) {
        return new BaseLogger(subSystem + "." + cls.getSimpleName());
    }

    private static int threshold() {
        String level = System.getProperty("fdm.log.level", "INFO").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return 1;
    }

    private void log(int level, Object message, Throwable t) {
        if (level < threshold()) {
            return;
        }
        PrintStream out = level >= 3 ? System.err : System.out;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
        synchronized (out) {
            out.println(time + " " + LEVELS[level] + " [" + name + "] " + message);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }

    public boolean isDebugEnabled() {
        return threshold() == 0;
    }

    public void debug(String message) {
        log(0, message, null);
    }

    public void debug(String message, Throwable t) {
        log(0, message, t);
    }

    public void info(String message) {
        log(1, message, null);
    }

    public void warn(String message) {
        log(2, message, null);
    }

    public void warn(String message, Throwable t) {
        log(2, message, t);
    }

    public void error(Object message) {
        log(3, message, message instanceof Throwable ? (Throwable) message : null);
    }

    public void error(String message, Throwable t) {
        log(3, message, t);
    }

    public void fatal(String message) {
        log(4, message, null);
    }

    public void fatal(String message, Throwable t) {
        log(4, message, t);
    }
}
