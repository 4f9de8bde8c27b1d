/*
 * Adapts BaseLogger to IDeploymentLogger. Each level runs the message through NLS.bind only when
 * bindings are given, so a message without bindings is logged unchanged, braces included; for
 * example info("Copied {0}", "a.xml") logs "Copied a.xml".
 */
package com.fentanix.deployment.common.operations.base;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.deployment.engine.IDeploymentLogger;

import org.eclipse.osgi.util.NLS;

public class Log implements IDeploymentLogger {
	BaseLogger log;

	public Log(BaseLogger logger) {
		this.log=logger;
	}
	
	@Override
	public void debug(String msg, String... bindings) {
		log.debug(bindings!=null && bindings.length>0?NLS.bind(msg, bindings):msg );
		
	}

	
	public void info(String msg, String... bindings){
		log.info(bindings!=null && bindings.length>0?NLS.bind(msg, bindings):msg );
	}

	
	public void warn(String msg, String... bindings){
		log.warn(bindings!=null && bindings.length>0?NLS.bind(msg, bindings):msg );
	}

	
	public void error(String msg, String... bindings){
		log.error(bindings!=null && bindings.length>0?NLS.bind(msg, bindings):msg );
	}

	
	public void fatal(String msg, String... bindings){
		log.fatal(bindings!=null && bindings.length>0?NLS.bind(msg, bindings):msg );
	}

}
