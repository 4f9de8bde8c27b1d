package com.fentanix.deployment.engine;

/**
 * Exposes a logger for use by all tasks in a deployment operation..
 *
 */
public interface IDeploymentLogger {

    /** Logs debug to error console if enabled **/
    public void debug(String m, String... argv);

    /** Logs info to error console if enabled. **/
    public void info(String m, String... argv);

    /** Logs warning to error console if enabled. **/
    public void warn(String m, String... argv);

    /** Logs error to error console if enabled. **/
    public void error(String m, String... argv);

    /** Logs fatal to error console if enabled. **/
    public void fatal(String m, String... argv);
}
