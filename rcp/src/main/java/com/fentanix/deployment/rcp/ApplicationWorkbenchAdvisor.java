package com.fentanix.deployment.rcp;

import com.fentanix.deployment.common.LogReceiver;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Workbench advisor of the application: every window opens with the deployment perspective, and
 * the console view shows the output the console threads capture.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * Must match the perspective id registered in plugin.xml for the Perspective class.
	 */
	private static final String PERSPECTIVE_ID = "com.fentanix.deployment.rcp.perspective"; //$NON-NLS-1$

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	/**
	 * Adds the console and feeds it every line written to System.out and System.err from now on.
	 * LogReceiver notifies in a console thread; a message stream may be written from any thread.
	 */
	public void postStartup() {
		MessageConsole console = new MessageConsole(Messages.Label_ConsoleName, null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		final MessageConsoleStream stream = console.newMessageStream();
		LogReceiver.getLogCapture().addObserver(new Observer() {
			public void update(Observable capture, Object line) {
				stream.println((String) line);
			}
		});
	}
}
