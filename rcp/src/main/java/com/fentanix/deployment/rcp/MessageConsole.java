package com.fentanix.deployment.rcp;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Extension of MessageConsole to provide HelpContextId and other desired 
 * behaviors.
 */

public class MessageConsole
extends org.eclipse.ui.console.MessageConsole
{
  public MessageConsole(String name, ImageDescriptor imageDescriptor)
  {
    super(name, imageDescriptor);
  }

  /**
   * Overrides base class to provide a help context ID.
   *
   * @return help context ID
   */

  @Override
  public String getHelpContextId()
  {
    // Links the console to the CONSOLE_VIEW help context.
    return IHelpContextIds.CONSOLE_VIEW;
  }
}
