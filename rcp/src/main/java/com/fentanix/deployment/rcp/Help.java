package com.fentanix.deployment.rcp;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.net.URL;
import java.util.Properties;

import org.eclipse.help.IContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.help.AbstractHelpUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

//
//Help provider and intro action that open the help files with the system's associated program.
//
public class Help extends AbstractHelpUI implements IIntroAction {
	private static BaseLogger logger = BaseLogger.getBaseLogger(Help.class, SubSystem.FDM);

	//----------------------------------------------------------------------------------------
	/**
	 * Returns the location of the help files using the info from preferences.  The location
	 * is a prefix such as file:///C:/FDM/help/ to which the help target is appended.
	 * If no location is set, an error is shown and null is returned.
	 *
	 * @return String
	 */
    public static String getHelpFileLocation() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        String helpFileLocation = store.getString("HelpFileLocation");

        // An empty or whitespace-only value counts as unset, and callers then get null and launch
        // nothing.
        if (helpFileLocation == null || helpFileLocation.trim().length() == 0) {
        	//Alert user the location was not set
            String msg = Messages.Help_0;
            // If the error dialog cannot be opened, the message is only logged.
            try {
				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
			}
			catch (Exception e) {
				logger.error(msg);
			}
            helpFileLocation = null;
        }
        return(helpFileLocation);
    }

    //----------------------------------------------------------------------------------------
    /**
	 * Launches help system using the given target.
	 *
	 * @param target
	 */
	public static void launchHelp(String target) {
		//Read location for help files from preferences
        String helpFileLocation = getHelpFileLocation();

        if (helpFileLocation != null) {
        	//Location for help files read from preferences, now add target.  Target must be like "com.ibm.p8.common.deploy.doc/overview_intro.htm"
        	helpFileLocation = helpFileLocation + target;	
	        Program.launch(helpFileLocation);
        }
	}

    //----------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.IIntroSite, java.util.Properties)
	 */
    public void run(IIntroSite site, Properties params) {
		String target = (String) params.get("target"); //$NON-NLS-1$
		launchHelp(target);
	}
	//---------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Displays the overview page from the configured help file location.
     */
	@Override
    public void displayHelp() {
		String helpFileLocation = getHelpFileLocation();

		if (helpFileLocation != null) {
			// Always opens the fixed overview page under the configured location.
			helpFileLocation = helpFileLocation + "com.ibm.p8.common.deploy.doc/overview_intro.htm"; 
			Program.launch(helpFileLocation);		
		}
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
	/**
     * Displays the search page.  Not supported.
     */
	@Override
    public void displaySearch() {
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Displays a specified help resource.  Not supported.
     */
	@Override
    public void displayHelpResource(String href) {
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Returns true if the context help is displayed.
     */
	@Override
    public boolean isContextHelpDisplayed()  {
    	// Always false, because help opens in an external program rather than a workbench context
    	// window.
    	return(false);
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Displays dynamic help.  Not supported.
     */
	@Override
    public void displayDynamicHelp() {
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Performs a search of the help system using the provided search expression.  Not supported.
     */
	@Override
    public void search(String expression) {
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Resolves the HREF of a help resource.  Always returns null.
     */
	@Override
    public URL resolve(String href, boolean documentOnly) {
    	// Always null, because no help resource is resolved here.
    	return(null);
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.eclipse.ui.help.AbstractHelpUI#displayContext(org.eclipse.help.IContext, int, int)
	 */
	@Override
    public void displayContext(IContext context, int x, int y) {
		//launch the help file
		launchHelp(context.getText());

	}
}
