/*
 * Builds the Connection tab of the applet and drives the shared client connection from it. Connect
 * gathers up to four non-empty server URLs, the option checkboxes, optional credentials and a
 * timeout into connection details, then connects with the topic typed in the combo and registers
 * this panel for ping responses. Ping and Reconnect each start a worker thread that reads its
 * count and interval from text fields and loops until the count runs out or the connection state
 * ends the loop. Ping replies arrive in serverPingResponse, which fills in the round-trip time and
 * queue size and updates a running average. doPing and doStopPing reset that average's counter,
 * and the response handler advances it.
 */
package com.dortaria.diffusion.applet;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.base.gui.BaseUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Connection panel of the Diffusion Client Demo Applet
 * 
 */

public class AppletConnectionPanel extends JPanel implements ServerPingResponseListener {

	private static final long serialVersionUID = 1L;
	// JTextFields
	private JTextField theServerBox, theServerBox1, theServerBox2, theServerBox3;
	/**
	 * Parsed as int by ReconnectThread: the number of attempts and the milliseconds slept after
	 * each one.
	 */
	private JTextField theReconnectTimes, theReconnectFrequency;
	/**
	 * Parsed as long by doConnect, which falls back to 2000 if the text does not parse.
	 */
	private JTextField theConnectionTimeoutBox;
	private JTextField theUsernameBox, thePasswordBox;
	/**
	 * Parsed as int by PingThread: how many pings to send and the milliseconds slept after each
	 * one.
	 */
	private JTextField thePingTimesBox, thePingFrequencyBox;
	/**
	 * Read-only outputs written by serverPingResponse; the handler also parses the RTT and average
	 * boxes back as inputs to the running average.
	 */
	private JTextField theRTTBox, thePingAveragueBox, theQueueSizeBox;// Ping box
	// Checkboxes
	private JCheckBox theAutoAckCheckBox, theAutoFailoverCheckBox, theCascadeCheckBox, theLoadBalanceCheckBox;
	// Buttons
	private JButton theReconnectButton, theSendCredentialsButton, thePingStopButton, theConnectButton,
	theDisconnectButton, theSubscribeButton, theUnsubscribeButton, thePingButton;
	// combo
	private JComboBox theTopicBox;
	// reference to the Connection
	private final ExternalClientConnection theClientConnection;
	// reference to the ServerConnectionListener
	private final ServerConnectionListener theClientListener;
	// to calculate ping average
	private int thePingAveragueIteration;
	// ping thread
	private PingThread thePingThread;
	// main window
	private AppletMainPanel mainUI;

	/**
	 * connection panel constructor
	 * 
	 * @param clientConnection
	 * @param clientListener
	 * @param mUi
	 */
	AppletConnectionPanel(ExternalClientConnection clientConnection, ServerConnectionListener clientListener, AppletMainPanel mUi) {
		theClientConnection = clientConnection;
		theClientListener = clientListener;
		mainUI = mUi;
		// layoutUI creates every component and fills in defaults, so no field the handlers use is
		// null once construction ends.
		layoutUI();
	}

	/**
	 * Layout UI 
	 */
	private void layoutUI() {
		// Set Layout 
		setLayout(new GridBagLayout());
		setBackground(Color.white);

		// Outer constraints for the section panels: all sit in column 0, and gridy is incremented
		// before each add, so they fill rows 1 to 4 in order.
		GridBagConstraints gBC = new GridBagConstraints();
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.insets = new Insets(2, 2, 2, 2);
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.weightx = 0.5;
		gBC.weighty = 0.5;
		gBC.fill = GridBagConstraints.BOTH;



		// Build Server Details UI
		BasePanel panel = new BasePanel();
		// These constraints are reused for each cell, with gridx advanced after each add so the
		// next component goes to the right.
		GridBagConstraints panelGbc = panel.getBaseConstraints();
		panel.setBackground(AppletMainPanel.GREY_COLOUR);

		panel.add(new JLabel("<html><b>URLs</b></html>"), panelGbc);
		panelGbc.gridx++;
		theServerBox = new JTextField(20);
		panel.add(theServerBox, panelGbc);

		panelGbc.gridx++;
		theConnectButton = new JButton("Connect ...");
		theConnectButton.setIcon(BaseUtils.loadImageIcon("connect.png"));
		// doConnect reports most problems in its own dialogs; this catch shows any APIException
		// that still escapes.
		theConnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					doConnect();
				} catch (APIException e1) {
					new AppletExceptionDialog(e1);
				}
			}
		});
		panel.add(theConnectButton, panelGbc);

		panelGbc.gridx++;
		theAutoAckCheckBox = new JCheckBox("Auto ACK");
		theAutoAckCheckBox.setSelected(false);
		panel.add(theAutoAckCheckBox, panelGbc);

		panelGbc.gridx++;
		theAutoFailoverCheckBox = new JCheckBox("Auto Failover");
		theAutoFailoverCheckBox.setSelected(false);
		panel.add(theAutoFailoverCheckBox, panelGbc);


		/** End of First Line */

		panelGbc.gridx++;
		panelGbc.gridy++;
		// Later rows start at column 1, so the extra URL boxes line up under the first one and
		// leave the label column empty.
		panelGbc.gridx = 1;
		theServerBox1 = new JTextField(20);
		panel.add(theServerBox1, panelGbc);

		panelGbc.gridx++;
		theDisconnectButton = new JButton("Disconnect");
		theDisconnectButton.setIcon(BaseUtils.loadImageIcon("disconnect.png"));
		theDisconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDisconnect();
			}
		});
		panel.add(theDisconnectButton, panelGbc);

		panelGbc.gridx++;
		theCascadeCheckBox = new JCheckBox("Cascade");
		theCascadeCheckBox.setSelected(false);
		panel.add(theCascadeCheckBox, panelGbc);

		panelGbc.gridx++;
		theLoadBalanceCheckBox = new JCheckBox("Load Balance");
		theLoadBalanceCheckBox.setSelected(false);
		panel.add(theLoadBalanceCheckBox, panelGbc);

		/** End of Second Line */

		panelGbc.gridy++;
		panelGbc.gridx = 1;
		theServerBox2 = new JTextField(20);
		panel.add(theServerBox2, panelGbc);

		panelGbc.gridx++;
		// Two steps skip the Reconnect button's column, so these labels sit above the times and
		// frequency boxes on the next row.
		panelGbc.gridx++;
		panel.add(new JLabel("<html><b>Times</b></html>"), panelGbc);

		panelGbc.gridx++;
		panel.add(new JLabel("<html><b>Frequency (ms)</b></html>"), panelGbc);

		/** End of third Line */

		panelGbc.gridy++;
		panelGbc.gridx = 1;
		theServerBox3 = new JTextField(20);
		panel.add(theServerBox3, panelGbc);

		panelGbc.gridx++;
		theReconnectButton = new JButton("Reconnect");
		theReconnectButton.setIcon(BaseUtils.loadImageIcon("reconnect.png"));
		theReconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doReconnect();
			}
		});
		panel.add(theReconnectButton, panelGbc);

		panelGbc.gridx++;
		theReconnectTimes = new JTextField(5);
		// Defaults: five reconnect attempts, 1000 ms apart.
		theReconnectTimes.setText("5");
		panel.add(theReconnectTimes, panelGbc);

		panelGbc.gridx++;
		theReconnectFrequency = new JTextField(10);
		theReconnectFrequency.setText("1000");
		panel.add(theReconnectFrequency, panelGbc);

		/** End of Fourth Line */

		panelGbc.gridy++;
		panelGbc.gridx = 1;
		panel.add(new JLabel("<html><b>Connection Timeout</b></html>"), panelGbc);

		panelGbc.gridx++;
		theConnectionTimeoutBox = new JTextField(6);
		panel.add(theConnectionTimeoutBox, panelGbc);

		/** End of Fifth Line */

		gBC.gridy++;
		add(panel, gBC);

		// Build Topic Panel UI
		panel = new BasePanel();
		panel.setBackground(AppletMainPanel.GREY_COLOUR);
		panelGbc = panel.getBaseConstraints();
		panelGbc.anchor = GridBagConstraints.CENTER;

		panel.add(new JLabel("<html><b>Topic</b></html>"), panelGbc);
		panelGbc.gridx++;
		panelGbc.fill = GridBagConstraints.HORIZONTAL;
		theTopicBox = new JComboBox();
		// Editable, so getSelectedItem returns whatever topic text the user typed; connect,
		// subscribe and unsubscribe cast it to String.
		theTopicBox.setEditable(true);
		panel.add(theTopicBox, panelGbc);

		panelGbc.fill = GridBagConstraints.NONE;
		panelGbc.gridx++;
		theSubscribeButton = new JButton("Subscribe");
		theSubscribeButton.setIcon(BaseUtils.loadImageIcon("subscribe.png"));
		theSubscribeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSubscribe();
			}
		});
		panel.add(theSubscribeButton, panelGbc);

		panelGbc.gridx++;
		theUnsubscribeButton = new JButton("Unsubscribe");
		theUnsubscribeButton.setIcon(BaseUtils.loadImageIcon("unsubscribe.png"));
		theUnsubscribeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUnsubscribe();
			}
		});
		panel.add(theUnsubscribeButton, panelGbc);
		panelGbc.gridx++;

		gBC.gridy++;
		add(panel, gBC);

		// build credentials 
		panel = new BasePanel();
		panel.setBackground(AppletMainPanel.GREY_COLOUR);
		panelGbc = panel.getBaseConstraints();
		panelGbc.anchor = GridBagConstraints.WEST;

		panel.add(new JLabel("<html><b>Username</b></html>"), panelGbc);
		panelGbc.gridx++;
		theUsernameBox = new JTextField(20);
		panel.add(theUsernameBox, panelGbc);

		panelGbc.gridy++;
		panelGbc.gridx = 0;
		panel.add(new JLabel("<html><b>Password</b></html>"), panelGbc);
		panelGbc.gridx++;
		thePasswordBox = new JTextField(20);
		panel.add(thePasswordBox, panelGbc);

		panelGbc.gridx++;
		theSendCredentialsButton = new JButton("Credentials");
		theSendCredentialsButton.setIcon(BaseUtils.loadImageIcon("credentials.png"));
		theSendCredentialsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSendCredentials();
			}
		});
		panel.add(theSendCredentialsButton, panelGbc);


		BasePanel outerPanel = new BasePanel();
		outerPanel.setBackground(AppletMainPanel.GREY_COLOUR);
		GridBagConstraints outerGbc = outerPanel.getBaseConstraints();
		outerPanel.add(panel, outerGbc);
		gBC.gridy++;
		add(outerPanel, gBC);


		// BUild ping UI
		panel = new BasePanel();
		panel.setBackground(AppletMainPanel.GREY_COLOUR);
		panelGbc = panel.getBaseConstraints();
		panelGbc.anchor = GridBagConstraints.WEST;

		panel.add(new JLabel("<html><b>Times</b></html>"), panelGbc);
		panelGbc.gridx++;
		thePingTimesBox = new JTextField(12);
		// Defaults: one ping, with a 200 ms pause after it.
		thePingTimesBox.setText("1");
		panel.add(thePingTimesBox, panelGbc);

		panelGbc.gridx++;
		panel.add(new JLabel("<html><b>Intervals</b></html>"), panelGbc);
		panelGbc.gridx++;
		thePingFrequencyBox = new JTextField(12);
		thePingFrequencyBox.setText("200");
		panel.add(thePingFrequencyBox, panelGbc);

		panelGbc.gridx++;
		thePingButton = new JButton("Ping");
		thePingButton.setIcon(BaseUtils.loadImageIcon("ping.png"));
		thePingButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doPing();
			}
		});
		panel.add(thePingButton, panelGbc);

		panelGbc.gridx++;
		thePingStopButton = new JButton("Stop");
		thePingStopButton.setIcon(BaseUtils.loadImageIcon("cancel.png"));
		thePingStopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doStopPing();
			}
		});
		panel.add(thePingStopButton, panelGbc);


		panelGbc.gridy++;
		panelGbc.gridx = 0;
		panel.add(new JLabel("<html>Ping time</html>"), panelGbc);
		panelGbc.gridx++;
		theRTTBox = new JTextField(12);
		theRTTBox.setEditable(false);
		panel.add(theRTTBox, panelGbc);

		panelGbc.gridx++;
		panel.add(new JLabel("<html>Average<i>(ms) </i></html>"), panelGbc);
		panelGbc.gridx++;
		thePingAveragueBox = new JTextField(12);
		// Must start as a number: serverPingResponse parses this text as the previous average.
		thePingAveragueBox.setText("0");
		thePingAveragueBox.setEditable(false);
		panel.add(thePingAveragueBox, panelGbc);

		panelGbc.gridx++;
		panel.add(new JLabel("<html><b>Queue Size</b></html>"), panelGbc);
		panelGbc.gridx++;
		theQueueSizeBox = new JTextField(7);
		theQueueSizeBox.setEditable(false);
		panel.add(theQueueSizeBox, panelGbc);

		panelGbc.gridx++;


		gBC.gridy++;
		add(panel, gBC);

		// Called last because it writes into text fields that only exist once the layout has been
		// built.
		setConstants();
	}

	// set the fields to defaults
	private void setConstants() {
		// The fourth URL box stays blank, so doConnect skips it; with these defaults three server
		// entries are built.
		theServerBox.setText("dpt://localhost:8080");
		theServerBox1.setText("http://localhost:8080");
		theServerBox2.setText("ws://localhost:8080");


		theConnectionTimeoutBox.setText("2000");

	}

	/**
	 * Defines what to do when the connect button is pressed.
	 * 
	 * @throws APIException
	 */
	@SuppressWarnings("deprecation")
	void doConnect() throws APIException {
		// Server details are added in box order, and empty boxes are skipped.
		ArrayList<ServerDetails> listServer = new ArrayList<ServerDetails>();

		try {
			// create first server details from GUI
			if (!theServerBox.getText().equals("")) {
				listServer.add(ConnectionFactory.createServerDetails(theServerBox.getText()));
			}
			// create second server details from GUI
			if (!theServerBox1.getText().equals("")) {
				listServer.add(ConnectionFactory.createServerDetails(theServerBox1.getText()));
			}
			// create third server details from GUI
			if (!theServerBox2.getText().equals("")) {
				listServer.add(ConnectionFactory.createServerDetails(theServerBox2.getText()));
			}
			// create fourth server details from GUI
			if (!theServerBox3.getText().equals("")) {
				listServer.add(ConnectionFactory.createServerDetails(theServerBox3.getText()));
			}

			// check if all the server details are empty.
			if (listServer.size() == 0) {
				// No URL at all: a dialog is shown and the connection is left untouched.
				new AppletExceptionDialog ("Server Details Required");
				return;
			}
		} catch (APIException e) {
			// One malformed URL in any box cancels the whole connect, even if the other boxes are
			// valid.
			new AppletExceptionDialog("Invalid ServerDetails: " + e.getLocalizedMessage());
			return;
		}

		try {
			Credentials credentials = null;
			// Credentials are built when either field has text; if both are empty, null is passed
			// to the connection details.
			if (theUsernameBox.getText().length() > 0 || thePasswordBox.getText().length() > 0) {
				credentials = new Credentials(theUsernameBox.getText(), thePasswordBox.getText());
			}

			// get the connectionDetails from factory
			ConnectionDetails connectionDetails = ConnectionFactory.createConnectionDetails();


			// Server URLs
			connectionDetails.setServerDetails(listServer);

			// Set Auto Acknowledging
			connectionDetails.setAutoAcknowledging(theAutoAckCheckBox.isSelected());

			// Set cascading
			connectionDetails.setCascading(theCascadeCheckBox.isSelected());

			// Set Load Balancing
			connectionDetails.setLoadBalancing(theLoadBalanceCheckBox.isSelected());

			// Set Auto-Failover
			connectionDetails.setAutoFailover(theAutoFailoverCheckBox.isSelected());

			// Client credentials
			connectionDetails.setCredentials(credentials);

			// setting connection timeout
			long myTimeout = 2000;
			try {
				// Text such as "abc" fails to parse, so the timeout stays 2000; the dialog is
				// shown and the connect still goes ahead.
				myTimeout = Long.parseLong(theConnectionTimeoutBox.getText());
			} catch (Exception e) {
				new AppletExceptionDialog("Invalid connection timeout, set the default = " + myTimeout);
			}
			connectionDetails.setConnectionTimeout(myTimeout);

			// Assigns connectionDetails
			theClientConnection.setConnectionDetails(connectionDetails);
			// Assigns Listener
			theClientConnection.setListener(theClientListener);

			// attempt to connect
			try {
				// The ping listener is registered only if connect returns without an exception; an
				// invalid topic shows a dialog and skips the registration.
				theClientConnection.connect(new TopicSet((String) theTopicBox.getSelectedItem()));
				theClientConnection.setPingResponseListener(this);
			} catch (TopicInvalidException e) {
				new AppletExceptionDialog(e);
			}
		} catch (Exception ex) {
			new AppletExceptionDialog(ex);
		}
	}

	/**
	 * Defines what to do when disconnecting.
	 */
	void doDisconnect() {
		// The field is final and set in the constructor, so this check only matters if a null
		// connection was passed in.
		if (theClientConnection != null) {
			theClientConnection.close();

		}
	}



	/**
	 * Defines what to do when subscribing to a topic.
	 */
	void doSubscribe() {
		if (theClientConnection != null) {
			try {
				// Builds a TopicSet from the combo's text; any failure, including an invalid
				// topic, is shown as a dialog.
				theClientConnection.subscribe(new TopicSet((String) theTopicBox.getSelectedItem()));
			} catch (Exception ex) {
				new AppletExceptionDialog(ex);
			}
		}
	}


	/**
	 * Defines what to do when unsubscribing from a topic.
	 */
	void doUnsubscribe() {
		if (theClientConnection != null) {
			try {
				// Same flow as doSubscribe, but it unsubscribes.
				theClientConnection.unsubscribe(new TopicSet((String) theTopicBox.getSelectedItem()));
			} catch (Exception ex) {
				new AppletExceptionDialog(ex);
			}
		}
	}




	/**
	 * Does nothing unless the connection reports connected; nothing is shown to the user in that
	 * case. When both fields are empty, null credentials are sent.
	 */
	private void doSendCredentials() {
		try {
			if (theClientConnection != null && theClientConnection.isConnected()) {
				Credentials credentials = null;
				if (theUsernameBox.getText().length() > 0 || thePasswordBox.getText().length() > 0) {
					credentials = new Credentials(theUsernameBox.getText(), thePasswordBox.getText());
				}
				theClientConnection.sendCredentials(credentials);
			}
		} catch (APIException e) {
			new AppletExceptionDialog("Error sending Credentials: " + e.getLocalizedMessage());
		}
	}


	/**
	 * Send a ping(s) message.
	 */
	void doPing() {
		// Reset average values
		thePingAveragueIteration = 0;
		// Each new run starts the average from zero, so earlier pings do not weigh on it.
		thePingAveragueBox.setText("0");

		// Create the ping thread and start it. Any earlier ping thread is stopped first, so only
		// the new one goes on pinging.
		if (thePingThread != null) {
			// stops only clears the old thread's flag; that thread finishes its current ping or
			// sleep and then leaves its loop.
			thePingThread.stops();
		}
		thePingThread = new PingThread();
		// Disabled here and re-enabled by the worker thread when it ends, whether it finishes,
		// fails or is stopped.
		thePingButton.setEnabled(false);
		thePingThread.start();
	}

	/**
	 * Stops sending pings asynchronously.
	 */
	void doStopPing() {
		if (thePingThread != null) {
			// The thread may still be inside its sleep, for up to one interval, after the button
			// is re-enabled.
			thePingThread.stops();
			thePingButton.setEnabled(true);
		}
		// Replies still arriving after this are averaged as if each were the first of a new run.
		thePingAveragueIteration = 0;
		thePingAveragueBox.setText("0");

	}


	private class PingThread extends Thread {
		/**
		 * volatile so the worker thread sees the flag that stops() clears from another thread.
		 */
		private volatile boolean isRunning = true;

		public synchronized void stops() {
			isRunning = false;
		}

		public void run() {
			try {
				thePingButton.setEnabled(false);

				int pingSleep;
				try {
					pingSleep = Integer.parseInt(thePingFrequencyBox.getText());
				} catch (NumberFormatException e) {
					thePingButton.setEnabled(true);
					new AppletExceptionDialog( "Frequency is Invalid");
					return;
				}

				int pingTimes;
				try {
					pingTimes = Integer.parseInt(thePingTimesBox.getText());
				} catch (NumberFormatException e) {
					thePingButton.setEnabled(true);
					new AppletExceptionDialog( "Times is Invalid");
					return;
				}


				// Send ping(s)
				while (isRunning && theClientConnection != null && theClientConnection.isConnected()) {
					if (pingTimes > 0) {
						try {
							theClientConnection.ping();
						} catch (DiffusionException ex) {
							// A failed ping clears the flag, but this pass still decrements the
							// count and sleeps before the loop exits.
							isRunning = false;
							thePingButton.setEnabled(true);
							new AppletExceptionDialog("Ping failed");
						}
						pingTimes--;

						// Slow down
						Thread.sleep(pingSleep);
					} else {
						break;
					}
				}
				thePingButton.setEnabled(true);
			} catch (Exception ex) {
				thePingButton.setEnabled(true);
				new AppletExceptionDialog("Client NOT connected, Ping failed");
			}
		}
	}

	/**
	 * Reconnect with the server.
	 */
	private void doReconnect() {

		// A new thread is started on each press; the button is disabled inside run.
		ReconnectThread thread = new ReconnectThread();
		thread.start();
	}

	private class ReconnectThread extends Thread {
		public void run() {
			try {
				theReconnectButton.setEnabled(false);

				// Get the reconnection settings
				int reconnectTimes;
				try {
					reconnectTimes = Integer.parseInt(theReconnectTimes.getText());
				} catch (NumberFormatException e) {
					theReconnectButton.setEnabled(true);
					new AppletExceptionDialog( "Times Reconnect is Invalid");
					return;
				}

				int reconnectSleep;
				try {
					reconnectSleep = Integer.parseInt(theReconnectFrequency.getText());
				} catch (NumberFormatException e) {
					theReconnectButton.setEnabled(true);
					new AppletExceptionDialog( "Frequency Reconnect is Invalid");
					return;
				}

				// Reconnect back
				while (theClientConnection != null && !theClientConnection.isConnected() && reconnectTimes > 0) {
					theClientConnection.reconnect();
					Thread.sleep(reconnectSleep);
					reconnectTimes--;
				}
				theReconnectButton.setEnabled(true);
			} catch (Exception ex) {
				theReconnectButton.setEnabled(true);
				new AppletExceptionDialog("Reconnect failed");
			}
		}
	}

	/**
	 * The Ping Response handler
	 */
	@Override
	public void serverPingResponse(String clientID, ServerPingMessage message) {
		// Ping time
		theRTTBox.setText("" + message.getTimeSinceCreation());
		// Queue Size
		theQueueSizeBox.setText("" + message.getQueueSize());
		try {
			//Ping average
			thePingAveragueIteration++;
			// Running mean, new = (old × (n−1) + rtt) / n, using long integer division. For
			// example, old 100, n = 2, rtt 50 gives (100 + 50) / 2 = 75. The fraction is dropped
			// each time. If a parse fails, the counter has already been advanced and the average
			// box keeps its old text.
			thePingAveragueBox.setText(Long.toString(
					(Long.parseLong(thePingAveragueBox.getText()) * (thePingAveragueIteration - 1) + Long.parseLong(theRTTBox.getText()))
					/thePingAveragueIteration));
		} catch (Exception e) {
			// ignore values that cannot be parsed
		}
	}
}
