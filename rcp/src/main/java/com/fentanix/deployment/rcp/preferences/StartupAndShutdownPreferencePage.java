/*
 * Preference page that edits the deployment tool's settings in the plug-in preference store: five
 * check boxes, a three-way radio group for the add-on asset export option and a text field for the
 * help location, each with a tool tip. The class also serves as an intro action whose run opens
 * the workbench preferences dialog. Field editors load from and save to the store set in the
 * constructor. performOk saves them first and then calls Preferences.copyToCLI, so the
 * command-line side sees the new values.
 */
package com.fentanix.deployment.rcp.preferences;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Properties;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class StartupAndShutdownPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IIntroAction
{

   /**
    * Construct a preference page.
    */
   public StartupAndShutdownPreferencePage()
   {
      // GRID style lays out each editor's label and control in columns of the field editor parent.
      super(FieldEditorPreferencePage.GRID);
      // Set here, before createContents runs, so the editors load from and save to the plug-in
      // store rather than a store the page would pick on its own.
      this.setPreferenceStore(Plugin.getDefault().getPreferenceStore());
   }

   /**
    * Creates the content of this preference page (overriding the default) and associate
    * the preference page with the help system.
    *
    * @see org.eclipse.jface.dialogs.DialogPage#createContents(org.eclipse.swt.widgets.Composite)
    */
   @Override
   protected Control createContents(Composite parent)
   {
      // The superclass builds and loads the field editors; the help context id then ties the page
      // to context-sensitive help.
      Control c = super.createContents(parent);
      PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.fentanix.deployment.rcp.preferences"); //$NON-NLS-1$
      return c;
   }

   /**
    * @param key
    * @param text
    * @return
    */
   private BooleanFieldEditor createBooleanFieldEditor(String key, String text, String toolTip)
   {
      // For the default style the description control is the check box carrying the label text, so
      // the tool tip appears on the box itself.
      BooleanFieldEditor bfe = new BooleanFieldEditor(key, text, getFieldEditorParent());
      Control ctrl = bfe.getDescriptionControl(getFieldEditorParent());
      ctrl.setToolTipText(toolTip);
      return bfe;
   }

   /**
    * @param key
    * @param text
    * @return
    */
   private StringFieldEditor createStringFieldEditor(String key, String text, String toolTip)
   {
      // The tool tip goes on the text entry, not on its label.
      StringFieldEditor sfe = new StringFieldEditor(key, text, getFieldEditorParent());
      Text ctrl = sfe.getTextControl(getFieldEditorParent());
      ctrl.setToolTipText(toolTip);
      return sfe;
   }

   /**
    * Create a RadioGroupFieldEditor
    *
    * @param text
    * @param radioLabelsAndValues
    * @return
    */
   private RadioGroupFieldEditor createRadioGroupFieldEditor(String key, String text,
			String[][] radioLabelsAndValues , String toolTip, String[] btnToolTips)
	{
		// Three columns put all three options in one row, and true wraps them in a group titled
		// with text.
		RadioGroupFieldEditor rgfe = new RadioGroupFieldEditor(key, text, 3, radioLabelsAndValues, getFieldEditorParent(), true);
		Composite ctrl = rgfe.getRadioBoxControl(getFieldEditorParent());
		ctrl.setToolTipText(toolTip);

		//Cycle through the buttons and assign each a tool tip
		Control[] buttons = ctrl.getChildren();
		// btnToolTips is indexed in button order, so it needs at least as many entries as the
		// radio box has children; fewer throws ArrayIndexOutOfBoundsException. Example: three
		// labels and three tips give each button its own tip.
		int i = 0;

		for (Control button : buttons)
		{
			button.setToolTipText(btnToolTips[i++]);
		}
		return rgfe;
	}

    /**
     * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various
     * types of preferences. Each field editor knows how to save and restore itself.
     */
	@Override
	public void createFieldEditors()
   {
      // The title is set before the fields are added, because this method runs while the
      // superclass builds the page contents.
      this.setTitle(Messages.StartupAndShutdownPreferencePage_4);
      this.addField(this.createBooleanFieldEditor(PreferenceConstants.P_PROMPT_FOR_DEPLOYMENT_TREE,
         Messages.StartupAndShutdownPreferencePage_0, Messages.StartupAndShutdownPreferencePage_7));
      this.addField(this.createBooleanFieldEditor(PreferenceConstants.P_ENABLE_FIPS140_MODE,
          Messages.StartupAndShutdownPreferencePage_1, Messages.StartupAndShutdownPreferencePage_8));
      this.addField(this.createBooleanFieldEditor(PreferenceConstants.P_ENABLE_N_TO_ONE_PRINCIPAL_WARNING,
         Messages.StartupAndShutdownPreferencePage_5, Messages.StartupAndShutdownPreferencePage_6));
      this.addField(this.createBooleanFieldEditor(PreferenceConstants.P_ENABLE_N_TO_ONE_CONNECTION_POINT_WARNING,
          Messages.StartupAndShutdownPreferencePage_19, Messages.StartupAndShutdownPreferencePage_20));

      this.addField(this.createBooleanFieldEditor(PreferenceConstants.P_REMOVE_DESTINATION_FILES_ON_ERROR_DURING_CONVERT_ASSETS,
         Messages.StartupAndShutdownPreferencePage_3, Messages.StartupAndShutdownPreferencePage_9));

      // Each row pairs a display label with the value stored under the key. The values are the
      // same constants that Preferences compares against, so the chosen radio button is exactly
      // what its tests see.
      this.addField(this.createRadioGroupFieldEditor(
    		  PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION, Messages.StartupAndShutdownPreferencePage_11,
    		  new String[][] { {Messages.StartupAndShutdownPreferencePage_13, PreferenceConstants.ALWAYS_EXPORT_ADDON_ASSETS},
    				  {Messages.StartupAndShutdownPreferencePage_14, PreferenceConstants.NEVER_EXPORT_ADDON_ASSETS},
    				  {Messages.StartupAndShutdownPreferencePage_15, PreferenceConstants.EXPORT_ADDON_ASSETS_IF_MODIFIED}},
    				  Messages.StartupAndShutdownPreferencePage_12, new String[] {Messages.StartupAndShutdownPreferencePage_16,
    						  Messages.StartupAndShutdownPreferencePage_17, Messages.StartupAndShutdownPreferencePage_18}));

      // The help location is stored as free text; its default comes from PreferenceInitializer.
      this.addField(this.createStringFieldEditor(PreferenceConstants.P_HELP_FILE_LOCATION,
         Messages.StartupAndShutdownPreferencePage_2, Messages.StartupAndShutdownPreferencePage_10));
   }

   /*
    * (non-Javadoc)
    *
    * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
    */
   @Override
   public void init(IWorkbench workbench)
   {
   }

   /**
    * Updates preferences using inherited method and copies the preferences to the
    * command line tool.
    * @see org.eclipse.jface.preference.IPreferencePage#performOk()
    */
   @Override
   public boolean performOk()
   {
      // Saves the editors first so copyToCLI reads the new values; the copy runs whatever the save
      // returns, and that result is passed back unchanged.
      boolean retVal = super.performOk();
      Preferences.copyToCLI();
      return retVal;
   }

   /*
    * (non-Javadoc)
    *
    * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.IIntroSite, java.util.Properties)
    */
   @Override
   public void run(IIntroSite site, Properties params)
   {
      // Called from the intro page; params is not used.
      IWorkbenchWindow window = site.getWorkbenchWindow();

      // Open the preference dialog.
      ActionFactory.IWorkbenchAction action = ActionFactory.PREFERENCES.create(window);
      // The action is created anew on each call and disposed right after it runs.
      action.run();
      action.dispose();
   }

}
