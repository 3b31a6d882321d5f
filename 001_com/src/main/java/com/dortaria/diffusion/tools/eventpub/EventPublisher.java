package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.base.gui.BaseAboutDialog;

/**
 * The main class for the application.
 */
public class EventPublisher
{

  private static final String APPLICATION_NAME = "Diffusion Event Publisher";

  /**
   * Creates the <code>EventPublisher</code> instance.
   */
  EventPublisher()
  {
    // The controller comes first because the frame, menu bar, toolbar and panel all read its
    // actions while they are being built.
    EventPublisherController controller =
            new EventPublisherController(APPLICATION_NAME,
                                         SystemProperties.getProductVersion());
    // The frame makes itself visible in its own constructor, so no reference to it is kept here.
    new EventPublisherFrame(controller);
    new BaseAboutDialog(controller);
  }


  /**
   * The mainline.
   * 
   * @param args Command line arguments.
   */
  public static void main(final String[] args)
  {
    new EventPublisher();
  }
}
