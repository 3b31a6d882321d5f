package com.dortaria.diffusion.base.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Simple status bar framework class.
 * 
 * This class demonstrates the ability to create a GUI component that can be
 * re-parented without losing connections with the listener objects or requiring
 * any support from the framework classes. In particular, this helps keep the
 * application implementation decoupled from the framework implementation.
 * 
 * Theory of Use:
 * <UL>
 * <LI>Create the status bar.</LI>
 * <LI>A reference to the object can be obtained later, if access is required to
 * the methods.</LI>
 * <LI>Method invocations should be available just as for any standard JComponent
 * </UL>
 */
public class BaseStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Only the 23-pixel height is meant to be fixed. This one shared instance is handed to the
     * size setters and returned by getPreferredSize, so changing its fields changes every status
     * bar.
     */
    private static final Dimension theSize = new Dimension(-1, 23);

    private JLabel theLeftMessage = new JLabel();
    private JLabel theRightMessage = new JLabel();

    /**
     * Default constructor.
     */
    public BaseStatusBar() {
        this("", "");
    }

    /**
     * Base constructor.
     * 
     * @param leftMessage
     *            message to display at first
     * @param rightMessage
     *            message to display at first
     */
    public BaseStatusBar(String leftMessage, String rightMessage) {
        theLeftMessage.setText(leftMessage);
        theRightMessage.setText(rightMessage);
        layoutGui();
    }

    /**
     * Creates the initial layout for the status components.
     */
    private void layoutGui() {
        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createLoweredBevelBorder());
        this.setBackground(Color.lightGray);
        this.setPreferredSize(theSize);
        this.setMaximumSize(theSize);
        this.setMinimumSize(theSize);

        // Now lay out a few controls...
        theLeftMessage.setHorizontalAlignment(JLabel.LEFT);
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.anchor = GridBagConstraints.WEST;
        gBC.fill = -1;

        gBC.gridx = 0;
        gBC.gridy = 0;
        // The left label takes all spare width. GridBagLayout copies the constraints on add, so
        // the same object is reused for the right label, which keeps this weight, fill and insets
        // and changes only the column and anchor.
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(2, 2, 2, 2);
        this.add(theLeftMessage, gBC);

        theRightMessage.setHorizontalAlignment(JLabel.RIGHT);
        gBC.gridx = 1;
        gBC.anchor = GridBagConstraints.EAST;
        this.add(theRightMessage, gBC);
    }

    /**
     * Gets the intended size of the status bar.
     * 
     * @return a Dimension object describing the intended size
     */
    @Override
    public Dimension getPreferredSize() {
        // Always returns the fixed size, so a later setPreferredSize call has no effect on what
        // layouts see.
        return theSize;
    }

    /**
     * Sets the left message on the status bar.
     * 
     * @param message
     *            the message to display
     */
    public void setLeftMessage(String message) {
        theLeftMessage.setText(message);
    }

    /**
     * Sets the right message on the status bar.
     * 
     * @param message
     *            the message to display
     */
    public void setRightMessage(String message) {
        // Resets the colour to black, so the blue of a timed message does not carry over to plain
        // messages.
        setRightMessage(message, Color.black);
    }

    /**
     * Sets the right message on the status bar.
     * 
     * @param message
     *            the message to display
     * @param color
     *            the color to use
     */
    public void setRightMessage(String message, Color color) {
        theRightMessage.setForeground(color);
        theRightMessage.setText(message);
    }

    /**
     * Access to see what is currently on the left message on the status bar.
     * 
     * @return the current message
     */
    public String getLeftMessage() {
        return theLeftMessage.getText();
    }

    /**
     * Access to see what is currently on the right message on the status bar.
     * 
     * @return the current message
     */
    public String getRightMessage() {
        return theRightMessage.getText();
    }

    /**
     * Clears the right message on the status bar.
     */
    public void clearRightMessage() {
        setRightMessage("");
    }

    /**
     * Clears the left message on the status bar.
     */
    public void clearLeftMessage() {
        setLeftMessage("");
    }

    /**
     * Clears all messages on the status bar.
     */
    public void clearMessages() {
        setLeftMessage("");
        setRightMessage("");
    }

    /**
     * Displays a timed message on the right.
     * 
     * The message is cleared after a fixed delay.
     * 
     * @param message
     *            the message to display
     */
    public void setTimedMessage(String message) {
        // Shown in blue and blanked after 2000 ms by its own timer. That timer clears whatever
        // right-hand text is showing when it fires, including a newer message.
        setRightMessage(message, Color.blue);
        new ClearMessage();
    }

    /**
     * Displays a timed icon message.
     * 
     * The previous text is restored after a fixed delay.
     * 
     * @param image
     *            the image to display
     */
    public void setTimedImage(final ImageIcon image) {
        // The current text is captured before it is blanked. After 700 ms the icon is removed and
        // this captured text is put back.
        new ClearImage(theLeftMessage.getText());
        theLeftMessage.setText("");
        theLeftMessage.setIcon(image);
    }

    /**
     * Displays a timed message on the left.
     * 
     * The previous text is restored after a fixed delay.
     * 
     * @param message
     *            the message to display
     */
    public void setLeftTimedMessage(String message) {
        // The text is captured before it is overwritten and is restored after 700 ms. Overlapping
        // calls each restore the text that was showing when they were made, in timer order.
        new ClearLeftMessage(theLeftMessage.getText());
        theLeftMessage.setText(message);
    }

    /**
     * Uses a timer to clear the message after a fixed delay.
     */
    private class ClearMessage {
        /**
         * Each instance owns one java.util.Timer thread for a single run of its task.
         */
        Timer theTimer = new Timer();

        /**
         * Constructor.
         */
        public ClearMessage() {
            theTimer.schedule(new ClearTask(), 2000L);
        }

        /**
         * Timer task.
         */
        class ClearTask extends TimerTask {

            /**
             * Constructor.
             */
            public ClearTask() {
            }

            @Override
            public void run() {
                // Runs on the timer's own thread, not the Swing event dispatch thread.
                clearRightMessage();
                // Cancelling after the one run lets the timer thread end.
                theTimer.cancel();
            }
        }
    }

    /**
     * Uses a timer to clear the image after a fixed delay.
     */
    private class ClearImage {
        private Timer theTimer;
        private final String theOldText;

        /**
         * Constructor.
         * 
         * @param text
         *            text to reinstate when the timer expires
         */
        public ClearImage(String text) {
            theOldText = text;
            theTimer = new Timer();
            // 700 ms, shorter than the 2000 ms used for the right-hand timed message.
            theTimer.schedule(new ClearTask(), 700L);
        }

        /**
         * Timer task.
         */
        class ClearTask extends TimerTask {

            /**
             * Constructor.
             */
            public ClearTask() {
            }

            @Override
            public void run() {
                // The icon is removed first, so afterwards the label shows only the saved text.
                theLeftMessage.setIcon(null);
                theLeftMessage.setText(theOldText);
                theTimer.cancel();
            }
        }
    }

    /**
     * Uses a timer to restore the left message after a fixed delay.
     */
    private class ClearLeftMessage {
        private Timer theTimer;
        private final String theOldText;

        /**
         * Constructor.
         * 
         * @param text
         *            text to reinstate when the timer expires
         */
        public ClearLeftMessage(String text) {
            theOldText = text;
            theTimer = new Timer();
            theTimer.schedule(new ClearTask(), 700L);
        }

        /**
         * Timer task.
         */
        class ClearTask extends TimerTask {

            /**
             * Constructor.
             */
            public ClearTask() {
            }

            @Override
            public void run() {
                theLeftMessage.setText(theOldText);
                theTimer.cancel();
            }
        }
    }
}
