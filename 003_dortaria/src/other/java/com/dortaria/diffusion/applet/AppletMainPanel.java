/*
 * Assembles the applet's main view: a tabbed pane with the Connection, Send and Messages panels,
 * all sharing one client connection, and a status bar below it. The messages panel is built first
 * because the connection panel takes it as its server connection listener. setStatusBar reads the
 * connection state and rewrites the status and client ID labels.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Main Panel for the Diffusion Client Demo Applet
 * 
 */

public class AppletMainPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JTabbedPane theTabbedPane;
	private AppletConnectionPanel theConnectionPanel;
	private AppletSendPanel theSendPanel;
	private AppletMessagesPanel theMessagesPanel;
	private final ExternalClientConnection theClientConnection;
	/**
	 * Shared background colour that AppletConnectionPanel uses for its section panels.
	 */
	public static final Color GREY_COLOUR = new Color(222, 222, 221);
	private JLabel theClientIDLabel, theStatusLabel;



	AppletMainPanel(ExternalClientConnection clientConnection) {
		this.theClientConnection = clientConnection;
		layoutUI();
	}



	private void layoutUI() {
		// Set Layout 
		setLayout(new GridBagLayout());
		GridBagConstraints gBC = new GridBagConstraints();
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.weightx = 0.5;
		gBC.weighty = 0.5;
		gBC.insets = new Insets(2, 2, 2, 2);
		gBC.fill = GridBagConstraints.BOTH;

		// Create the tabbedpane
		theTabbedPane = new JTabbedPane();
		// Must be built before the connection panel, which receives it as its
		// ServerConnectionListener.
		theMessagesPanel = new AppletMessagesPanel(this);
		theConnectionPanel = new AppletConnectionPanel(theClientConnection,
				theMessagesPanel, this);
		theSendPanel = new AppletSendPanel(theClientConnection);

		theTabbedPane.addTab("Connection", theConnectionPanel);

		theTabbedPane.addTab("Send", theSendPanel);

		theTabbedPane.addTab("Messages", theMessagesPanel);

		add(theTabbedPane, gBC);

		// Status Panel at the bottom
		gBC.gridx = 0;
		// The status bar goes in row 1, under the tabs.
		gBC.gridy++;

		BasePanel panel = new BasePanel();
		panel.setBackground(Color.lightGray);
		GridBagConstraints panelGbc = panel.getBaseConstraints();
		panelGbc.anchor = GridBagConstraints.WEST;


		panel.setBorder (BorderFactory.createLoweredBevelBorder());
		
		theClientIDLabel = new JLabel("Client ID:");
		theStatusLabel = new JLabel("Status: Disconnected");
		panel.add(theStatusLabel, panelGbc);
		gBC.anchor = GridBagConstraints.NORTHEAST;
		panelGbc.gridx++;
		panel.add(theClientIDLabel, panelGbc);
		gBC.anchor = GridBagConstraints.NORTHWEST;
		// Horizontal fill stretches the status bar across the full width without letting it grow
		// in height.
		gBC.fill = GridBagConstraints.HORIZONTAL;
		add(panel, gBC);


	}



	/**
	 * When connected, shows the client ID the connection reports; otherwise shows "Unknown" and
	 * the disconnected status.
	 */
	public void setStatusBar() {
		if (theClientConnection != null && theClientConnection.isConnected()) {
			theClientIDLabel.setText("Client ID:" + theClientConnection.getClientID());
			theStatusLabel.setText("Status: Connected");
		} else {
			theClientIDLabel.setText("Client ID: Unknown");
			theStatusLabel.setText("Status: DisConnected");
		}
	}
}
