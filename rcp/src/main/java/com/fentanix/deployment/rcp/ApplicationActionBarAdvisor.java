/*
 * Creates the deployment application's workbench actions and places them in the window's menu bar
 * and cool bar. makeActions builds every standard action through ActionFactory and every
 * deployment action from the window and a shared TOP_LEVEL location, then registers each one so
 * the advisor manages its key binding and disposes it along with the window. The workbench calls
 * makeActions before fillMenuBar and fillCoolBar, and those two methods only read the fields it
 * set. The same action instance can sit in a menu and a toolbar at once, so its enabled state,
 * label and handler stay the same in both places.
 */
package com.fentanix.deployment.rcp;

import com.fentanix.deployment.rcp.action.DeployAction_Base;
import com.fentanix.deployment.rcp.action.DeployAction_Base.Location;
import com.fentanix.deployment.rcp.action.DeployAction_ConvertAssets2;
import com.fentanix.deployment.rcp.action.DeployAction_CreateDeployPackage;
import com.fentanix.deployment.rcp.action.DeployAction_CreateSamples;
import com.fentanix.deployment.rcp.action.DeployAction_ExpandDeployPackage;
import com.fentanix.deployment.rcp.action.DeployAction_Export;
import com.fentanix.deployment.rcp.action.DeployAction_GenerateAuditReport;
import com.fentanix.deployment.rcp.action.DeployAction_Import;
import com.fentanix.deployment.rcp.action.DeployAction_MapData;
import com.fentanix.deployment.rcp.action.DeployAction_NewDeploymentTree;
import com.fentanix.deployment.rcp.action.DeployAction_NewEnvironment;
import com.fentanix.deployment.rcp.action.DeployAction_NewExportManifest;
import com.fentanix.deployment.rcp.action.DeployAction_NewSourceDestinationPair;
import com.fentanix.deployment.rcp.action.DeployAction_Open;
import com.fentanix.deployment.rcp.action.DeployAction_Reassign;
import com.fentanix.deployment.rcp.action.DeployAction_ResetPerspective;
import com.fentanix.deployment.rcp.action.DeployAction_RetrieveData;
import com.fentanix.deployment.rcp.action.DeployAction_SwitchDeploymentTree;
import com.fentanix.deployment.rcp.action.DeployAction_Validate2;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	// Menu Actions

	// Edit Menu
	private IWorkbenchAction workBenchAction_Copy;
	/**
	 * Delete and Paste, like Copy, are placed in the Edit menu and in the first toolbar of the
	 * cool bar.
	 */
	private IWorkbenchAction workBenchAction_Delete;
	private IWorkbenchAction workBenchAction_Paste;
	/**
	 * These four creation actions are placed in the File menu's New submenu and in the deploy
	 * toolbar, not in the Edit menu.
	 */
	private DeployAction_NewEnvironment deployAction_NewEnvironment;
	private DeployAction_NewDeploymentTree deployAction_NewDeploymentTree;
	private DeployAction_NewExportManifest deployAction_NewExportManifest;
	private DeployAction_NewSourceDestinationPair deployAction_NewSourceDestinationPair;

	// File Menu
	private IWorkbenchAction workBenchAction_Close;
	private IWorkbenchAction workBenchAction_CloseAll;
	/**
	 * Create and Expand are placed together in the File menu's Package submenu and side by side in
	 * the deploy toolbar.
	 */
	private DeployAction_CreateDeployPackage deployAction_CreateDeployPackage;
	private DeployAction_ExpandDeployPackage deployAction_ExpandDeployPackage;
	private DeployAction_Export deployAction_Export;
	private DeployAction_Import deployAction_Import;
	private DeployAction_Open deployAction_Open;
	private IWorkbenchAction workBenchAction_Exit;
	private IWorkbenchAction workBenchAction_Properties;
	private IWorkbenchAction workBenchAction_Refresh;
	private IWorkbenchAction workBenchAction_Rename;
	private IWorkbenchAction workBenchAction_Save;
	private IWorkbenchAction workBenchAction_SaveAll;
	/**
	 * Switch and Reassign form their own separator-bounded group in the File menu and have no
	 * toolbar entry.
	 */
	private DeployAction_SwitchDeploymentTree deployAction_SwitchDeploymentTree;
	private DeployAction_Reassign deployAction_Reassign;

	// Deployment Menu
	private DeployAction_RetrieveData deployAction_RetrieveData;
	/**
	 * Each Deployment menu action except RetrieveData is set up with the window and the TOP_LEVEL
	 * location, and CreateSamples is the only one kept off the deploy toolbar.
	 */
	private DeployAction_MapData deployAction_MapData;
	private DeployAction_ConvertAssets2 deployAction_ConvertAssets2;
	private DeployAction_Validate2 deployAction_Validate2;
	private DeployAction_GenerateAuditReport deployAction_GenerateAuditReport;
	private DeployAction_CreateSamples deployAction_CreateSamples;

	// Navigation sub Menu
	private IWorkbenchAction workBenchAction_ActivateEditor;
	/**
	 * Built from ActionFactory.MAXIMIZE, and shown with the minimize action at the top of the
	 * Window menu's navigation submenu.
	 */
	private IWorkbenchAction workBenchAction_MaximizeActiveViewOrEdito;
	private IWorkbenchAction workBenchAction_MinimizeActiveViewOrEdito;
	private IWorkbenchAction workBenchAction_NextEditor;
	private IWorkbenchAction workBenchAction_PreviousEditor;
	/**
	 * Preferences and ResetPerspective sit directly in the Window menu, not in its navigation
	 * submenu.
	 */
	private IWorkbenchAction workBenchAction_Preferences;
	private DeployAction_ResetPerspective deployAction_ResetPerspective;

	// Help Menu
	private IWorkbenchAction workBenchAction_Intro;
	/**
	 * Help contents and About appear only in the Help menu, each in its own separator group.
	 */
	private IWorkbenchAction workBenchAction_HelpContents;
	private IWorkbenchAction workBenchAction_About;

	/**
	 * The configurer goes to ActionBarAdvisor, which holds it for the register calls and the fill
	 * methods below.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * The window passed in is both the argument to each ActionFactory create call and the first
	 * argument to each deploy action constructor, so every action here is tied to this one window.
	 * Creation order does not set display order; fillMenuBar and fillCoolBar decide that.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		// Create the actions.
		workBenchAction_About = ActionFactory.ABOUT.create(window);
		register(workBenchAction_About);

		workBenchAction_ActivateEditor = ActionFactory.ACTIVATE_EDITOR.create(window);
		register(workBenchAction_ActivateEditor);

		workBenchAction_Close = ActionFactory.CLOSE.create(window);
		register(workBenchAction_Close);

		workBenchAction_CloseAll = ActionFactory.CLOSE_ALL.create(window);
		register(workBenchAction_CloseAll);

		workBenchAction_Copy = ActionFactory.COPY.create(window);
		register(workBenchAction_Copy);

		workBenchAction_Delete = ActionFactory.DELETE.create(window);
		register(workBenchAction_Delete);

		workBenchAction_Exit = ActionFactory.QUIT.create(window);
		register(workBenchAction_Exit);

		workBenchAction_HelpContents = ActionFactory.HELP_CONTENTS.create(window);
		register(workBenchAction_HelpContents);

		workBenchAction_MaximizeActiveViewOrEdito = ActionFactory.MAXIMIZE.create(window);
		register(workBenchAction_MaximizeActiveViewOrEdito);

		workBenchAction_MinimizeActiveViewOrEdito = ActionFactory.MINIMIZE.create(window);
		register(workBenchAction_MinimizeActiveViewOrEdito);

		workBenchAction_NextEditor = ActionFactory.NEXT_EDITOR.create(window);
		register(workBenchAction_NextEditor);

		workBenchAction_Paste = ActionFactory.PASTE.create(window);
		register(workBenchAction_Paste);

		workBenchAction_Preferences = ActionFactory.PREFERENCES.create(window);
		register(workBenchAction_Preferences);

		workBenchAction_PreviousEditor = ActionFactory.PREVIOUS_EDITOR.create(window);
		register(workBenchAction_PreviousEditor);

		workBenchAction_Properties = ActionFactory.PROPERTIES.create(window);
		register(workBenchAction_Properties);

		workBenchAction_Rename = ActionFactory.RENAME.create(window);
		register(workBenchAction_Rename);

		workBenchAction_Refresh = ActionFactory.REFRESH.create(window);
		register(workBenchAction_Refresh);

		workBenchAction_Save = ActionFactory.SAVE.create(window);
		register(workBenchAction_Save);

		workBenchAction_SaveAll = ActionFactory.SAVE_ALL.create(window);
		register(workBenchAction_SaveAll);

		workBenchAction_Intro = ActionFactory.INTRO.create(window);
		register(workBenchAction_Intro);
		
		// Deploy actions
		Location location = DeployAction_Base.Location.TOP_LEVEL;
		
		// All deploy actions get the same location value, read once above and passed unchanged
		// with the window to each constructor.
		deployAction_CreateSamples = new DeployAction_CreateSamples(window, location);
		register(deployAction_CreateSamples);		

		deployAction_MapData = new DeployAction_MapData(window, location);
		register(deployAction_MapData);

		deployAction_NewEnvironment = new DeployAction_NewEnvironment(window, location);
		register(deployAction_NewEnvironment);
		deployAction_NewSourceDestinationPair = new DeployAction_NewSourceDestinationPair(window, location);
		register(deployAction_NewSourceDestinationPair);
		deployAction_NewExportManifest = new DeployAction_NewExportManifest(window, location);
		register(deployAction_NewExportManifest);
		deployAction_NewDeploymentTree = new DeployAction_NewDeploymentTree(window, location);
		register(deployAction_NewDeploymentTree);

		deployAction_Open = new DeployAction_Open(window, location);
		register(deployAction_Open);
		deployAction_Export = new DeployAction_Export(window, location);
		register(deployAction_Export);
		deployAction_CreateDeployPackage = new DeployAction_CreateDeployPackage(window, location);
		register(deployAction_CreateDeployPackage);
		deployAction_ExpandDeployPackage = new DeployAction_ExpandDeployPackage(window, location);
		register(deployAction_ExpandDeployPackage);
		deployAction_Import = new DeployAction_Import(window, location);
		register(deployAction_Import);

		deployAction_ConvertAssets2 = new DeployAction_ConvertAssets2(window, location);
		register(deployAction_ConvertAssets2);

		deployAction_ResetPerspective = new DeployAction_ResetPerspective(window, location);
		register(deployAction_ResetPerspective);

		deployAction_RetrieveData = new DeployAction_RetrieveData(window, location);
		register(deployAction_RetrieveData);

		deployAction_GenerateAuditReport = new DeployAction_GenerateAuditReport(window, location);
		register(deployAction_GenerateAuditReport);

		deployAction_SwitchDeploymentTree = new DeployAction_SwitchDeploymentTree(window, location);
		register(deployAction_SwitchDeploymentTree);

		deployAction_Validate2 = new DeployAction_Validate2(window, location);
		register(deployAction_Validate2);

		deployAction_Reassign = new DeployAction_Reassign(window, location);
		register(deployAction_Reassign);
	}

	/**
	 * Top-level menus appear in the order they are added: File, Edit, Deployment, Window, Help.
	 * The File, Edit, Window and Help menus and the navigate submenu get ids that contributions
	 * can target by menu path. The Deployment menu and the New and Package submenus get no id.
	 */
	protected void fillMenuBar(IMenuManager deploymentMenuBar) {
		// Menu labels come from Messages constants, and only the second argument, the id, is a
		// fixed string.
		MenuManager menu_File = new MenuManager(Messages.ApplicationActionBarAdvisor_2, "file");
		deploymentMenuBar.add(menu_File);

		// The New submenu is created without an id and gathers the four creation actions in the
		// same order as the deploy toolbar.
		MenuManager submenu_New = new MenuManager(Messages.ApplicationActionBarAdvisor_5);
		menu_File.add(submenu_New);
		submenu_New.add(deployAction_NewEnvironment);
		submenu_New.add(deployAction_NewSourceDestinationPair);
		submenu_New.add(deployAction_NewExportManifest);
		submenu_New.add(deployAction_NewDeploymentTree);

		menu_File.add(new Separator());
		menu_File.add(deployAction_Open);
		menu_File.add(new Separator());
		menu_File.add(deployAction_Export);

		// Import is added to the File menu right after the Package submenu, so it shows below
		// Package as a direct File entry, not inside the submenu.
		MenuManager submenu_Package = new MenuManager(Messages.ApplicationActionBarAdvisor_7);
		menu_File.add(submenu_Package);
		submenu_Package.add(deployAction_CreateDeployPackage);
		submenu_Package.add(deployAction_ExpandDeployPackage);
		menu_File.add(deployAction_Import);
		menu_File.add(new Separator());
		// Close and CloseAll are workbench actions that act on the window's editors.
		menu_File.add(workBenchAction_Close);
		menu_File.add(workBenchAction_CloseAll);

		menu_File.add(new Separator());
		menu_File.add(workBenchAction_Save);
		menu_File.add(workBenchAction_SaveAll);

		menu_File.add(new Separator());
		menu_File.add(workBenchAction_Rename);
		menu_File.add(workBenchAction_Refresh);

		menu_File.add(new Separator());
		// SwitchDeploymentTree and Reassign sit together between separators just above Properties.
		menu_File.add(deployAction_SwitchDeploymentTree);
		menu_File.add(deployAction_Reassign);
		menu_File.add(new Separator());
		menu_File.add(workBenchAction_Properties);

		menu_File.add(new Separator());
		menu_File.add(workBenchAction_Exit);

		// Despite the submenu_ prefix, this is a top-level menu added straight to the menu bar,
		// with the id "edit".
		MenuManager submenu_Edit = new MenuManager(Messages.ApplicationActionBarAdvisor_1, "edit");
		deploymentMenuBar.add(submenu_Edit);
		
		submenu_Edit.add(workBenchAction_Copy);
		submenu_Edit.add(workBenchAction_Paste);

		submenu_Edit.add(new Separator());
		submenu_Edit.add(workBenchAction_Delete);

		// Created without an id, so contributions cannot target the Deployment menu by menu path.
		MenuManager menu_Deployment = new MenuManager(Messages.ApplicationActionBarAdvisor_0);
		deploymentMenuBar.add(menu_Deployment);
		
		// Retrieve, map and convert come first, followed by Validate2, GenerateAuditReport and
		// CreateSamples, each in its own separator-bounded group.
		menu_Deployment.add(deployAction_RetrieveData);
		menu_Deployment.add(deployAction_MapData);
		menu_Deployment.add(deployAction_ConvertAssets2);
		menu_Deployment.add(new Separator());
		menu_Deployment.add(deployAction_Validate2);
		menu_Deployment.add(new Separator());
		menu_Deployment.add(deployAction_GenerateAuditReport);
		menu_Deployment.add(new Separator());
		menu_Deployment.add(deployAction_CreateSamples);
		
		// The Window menu holds the navigation submenu, then ResetPerspective, then Preferences,
		// with a separator between each.
		MenuManager menu_Window = new MenuManager(Messages.ApplicationActionBarAdvisor_6, "window");
		deploymentMenuBar.add(menu_Window);

		// The navigation submenu is nested inside Window with the id "navigate" and has two
		// groups: maximize and minimize, then the editor-switching actions.
		MenuManager submenu_Navigation = new MenuManager(Messages.ApplicationActionBarAdvisor_4, "navigate");
		menu_Window.add(submenu_Navigation);
		submenu_Navigation.add(workBenchAction_MaximizeActiveViewOrEdito);
		submenu_Navigation.add(workBenchAction_MinimizeActiveViewOrEdito);
		submenu_Navigation.add(new Separator());
		submenu_Navigation.add(workBenchAction_ActivateEditor);
		submenu_Navigation.add(workBenchAction_NextEditor);
		submenu_Navigation.add(workBenchAction_PreviousEditor);

		menu_Window.add(new Separator());
		menu_Window.add(deployAction_ResetPerspective);

		menu_Window.add(new Separator());
		menu_Window.add(workBenchAction_Preferences);

		MenuManager menu_Help = new MenuManager(Messages.ApplicationActionBarAdvisor_3, "help");
		deploymentMenuBar.add(menu_Help);

		// The intro action is the first Help entry, above help contents and About.
		menu_Help.add(workBenchAction_Intro);

		menu_Help.add(new Separator());
		menu_Help.add(workBenchAction_HelpContents);

		menu_Help.add(new Separator());

		menu_Help.add(new Separator());
		menu_Help.add(workBenchAction_About);
	}

	/**
	 * Locking the layout stops the user from dragging the two toolbars into a new order or
	 * position. Only Copy, Paste and Delete from the workbench set, plus most deploy actions, get
	 * toolbar buttons. Close, Save, navigation and Help stay menu-only.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		coolBar.setLockLayout(true);

		// SWT.RIGHT places any item text to the right of its image, and SWT.FLAT draws the buttons
		// without raised borders. The deploy toolbar below uses the same style.
		IToolBarManager edit = new ToolBarManager(SWT.RIGHT | SWT.FLAT);
		coolBar.add(edit);

		edit.add(workBenchAction_Copy);
		edit.add(workBenchAction_Paste);

		edit.add(new Separator());
		edit.add(workBenchAction_Delete);

		IToolBarManager deploy = new ToolBarManager(SWT.RIGHT | SWT.FLAT);
		coolBar.add(deploy);

		// The deploy toolbar starts with the four creation actions, in the same order as the File
		// menu's New submenu.
		deploy.add(deployAction_NewEnvironment);
		deploy.add(deployAction_NewSourceDestinationPair);
		deploy.add(deployAction_NewExportManifest);
		deploy.add(deployAction_NewDeploymentTree);

		deploy.add(new Separator());
		// The retrieve and map steps form the second toolbar group. ConvertAssets2 is held for the
		// last group, unlike the Deployment menu, where it follows MapData.
		deploy.add(deployAction_RetrieveData);
		deploy.add(deployAction_MapData);

		deploy.add(new Separator());
		// Export and both package actions form one toolbar group, while in the File menu Export
		// and Package are kept apart from Open by separators.
		deploy.add(deployAction_Export);
		deploy.add(deployAction_CreateDeployPackage);
		deploy.add(deployAction_ExpandDeployPackage);
		deploy.add(new Separator());
		// The last group mixes ConvertAssets2, Validate2, Import and GenerateAuditReport with no
		// separators between them, so Import sits here instead of next to Export.
		deploy.add(deployAction_ConvertAssets2);
		deploy.add(deployAction_Validate2);
		deploy.add(deployAction_Import);
		deploy.add(deployAction_GenerateAuditReport);
	}

}
