/*
 * Applet entry point: init builds the Swing UI on the event dispatch thread, and stop closes the
 * client connection. createUI creates the one ExternalClientConnection that AppletMainPanel shares
 * among all the tabs.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.client.ExternalClientConnection;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * The Diffusion client applet.
 * 
 */
public class DiffusionApplet extends JApplet {

  private static final long serialVersionUID = 1L;
  private static final String APPLET_INFO = "DiffusionClientApplet";
  private ExternalClientConnection theClientConnection;

  /**
   * The initialisation method for the applet.
   */
  @Override
  public void init() {

    try {

      // invokeAndWait blocks init until createUI has run on the event thread, so the components
      // exist when init returns. An exception thrown by createUI arrives wrapped and is reported
      // by the catch.
      SwingUtilities.invokeAndWait(new Runnable() {

        @Override
        public void run() {

          createUI();
        }
      });

    } catch (Exception t) {

      System.err.println("createGUI didn't successfully complete ");
      t.fillInStackTrace();
      t.printStackTrace(System.err);
      new AppletExceptionDialog(t);
    }
  }

  /**
   * Create and present the master panel.
   */
  private void createUI() {

    Container container = getContentPane();
    container.setLayout(new GridBagLayout());

    GridBagConstraints gBC = new GridBagConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.fill = GridBagConstraints.BOTH;

    theClientConnection = new ExternalClientConnection ();
    container.add(new AppletMainPanel(theClientConnection), gBC);
  }

  /**
   * Gets a short stub describing the applet.
   * 
   * @return the stub
   */
  @Override
  public String getAppletInfo() {

    return APPLET_INFO;
  }

  /**
   * Disconnects the client from the server.
   */
  @Override
  public void stop() {
   
    // Closes the connection that createUI created during init.
    theClientConnection.close();
  }
}
