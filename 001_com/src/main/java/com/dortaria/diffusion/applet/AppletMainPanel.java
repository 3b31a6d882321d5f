/*
 * Builds the applet's three tabs around one ExternalClientConnection. The Connection and Send tabs
 * both act on that connection. The Messages tab is handed to the Connection tab as the listener it
 * installs on connect, which is how server messages reach the Messages tab.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.client.ExternalClientConnection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The main applet panel - holds the connection, send and messages tabs.
 * 
 */
public class AppletMainPanel extends JPanel {

  /** serial UID */
  private static final long serialVersionUID = 1L;

  private JTabbedPane theTabbedPane;
  private AppletConnectionPanel theConnectionPanel;
  private AppletSendPanel theSendPanel;
  private AppletMessagesPanel theMessagesPanel;
  private final ExternalClientConnection theClientConnection;

  /**
   * Constructor.
   * 
   * @param clientConnection is the client connection to be displayed
   */
  AppletMainPanel(ExternalClientConnection clientConnection) {
    
    theClientConnection = clientConnection;
    layoutUI();
  }

  /**
   * Lays out the UI.
   */
  private void layoutUI() {

    setLayout(new GridBagLayout());
    GridBagConstraints gBC = new GridBagConstraints();
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    // BOTH fill with non-zero weights lets the tabbed pane grow and shrink with this panel.
    gBC.fill = GridBagConstraints.BOTH;
    
    theTabbedPane = new JTabbedPane();

    // The Messages panel is created first because the Connection panel needs it as its listener.
    theMessagesPanel = new AppletMessagesPanel();
    theConnectionPanel = new AppletConnectionPanel(theClientConnection, theMessagesPanel);
    theSendPanel = new AppletSendPanel(theClientConnection);

    theTabbedPane.addTab("Connection", theConnectionPanel);
    theTabbedPane.addTab("Send", theSendPanel);
    theTabbedPane.addTab("Messages", theMessagesPanel);

    add (theTabbedPane, gBC);
  }
}
