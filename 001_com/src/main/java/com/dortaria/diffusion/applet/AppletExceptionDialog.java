package com.dortaria.diffusion.applet;

import javax.swing.JOptionPane;

/**
 * Shows an exception that the applet met to the user. It shows itself on
 * construction.
 */
public class AppletExceptionDialog {

  /**
   * Constructor.
   * 
   * @param ex the exception to show
   */
  public AppletExceptionDialog(Throwable ex) {
    JOptionPane.showMessageDialog(
      null,
      ex.toString(),
      "DiffusionClientApplet",
      JOptionPane.ERROR_MESSAGE);
  }
}
