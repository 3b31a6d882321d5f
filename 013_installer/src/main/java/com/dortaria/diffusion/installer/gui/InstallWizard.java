package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.gui.base.AlphaContainer;
import com.dortaria.diffusion.installer.gui.base.JPanelWithBackground;
import com.dortaria.diffusion.installer.gui.stagepanels.DirectoriesPanel;
import com.dortaria.diffusion.installer.gui.stagepanels.InstallPanel;
import com.dortaria.diffusion.installer.gui.stagepanels.InstallablesPanel;
import com.dortaria.diffusion.installer.gui.stagepanels.LeftControlPanel;
import com.dortaria.diffusion.installer.gui.stagepanels.LicensePanel;
import com.dortaria.diffusion.installer.gui.stagepanels.ProgressPanel;
import com.dortaria.diffusion.installer.gui.stagepanels.StageBasePanel;
import com.dortaria.diffusion.installer.gui.stagepanels.WelcomePanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class controls the flow of the installer.
 *
 */
public final class InstallWizard {

    /**
     * Number of stages that the installer has.
     */
    private static final int NUMBER_OF_STAGES = 6;

    /**
     * Current stage that we are at.
     */
    private int theCurrentStage;

    /**
     * The main panel that will be returned to
     * InstallerApp.java to be displayed in the window.
     */
    private JPanel theMainPanel;

    /**
     * Panel that holds the main component of all stages.
     */
    private JComponent theSwappablePanel;

    /**
     * Panel on the left side of the installer.
     */
    private LeftControlPanel leftControlPanel;

    /**
     * List of panels, one for each stage.
     */
    private final List<StageBasePanel> thePanels;

    /**
     * Forward button on the screen.
     */
    private JButton theForwardButton;
    /**
     * Back button on the screen.
     */
    private JButton theBackOrExitButton;

    /**
     * Whether or not it is ok to quit based on current context.
     */
    private boolean okToQuit;

    /**
     * Will hold the version number of the installer.
     */
    private String installerVersion;

    /**
     * The following 3 actionListeners are the possible functions for
     * the two buttons.
     */
    private final ActionListener backAction;
    /**
     * Each listener is a single final instance so that doButtons can remove the same object it
     * added when it rebinds the back/exit button.
     */
    private final ActionListener forwardAction;
    private final ActionListener exitAction;

    /**
     * Records whether backAction is bound to the back/exit button. It stops doButtons from adding
     * backAction a second time, which would make one click move back two stages.
     */
    private boolean isBackSet;


    /**
     * Ctor.
     * @param versionNumber provides the version number for the
     *      installer.
     */
    public InstallWizard(final String versionNumber) {

        // The list is sized for NUMBER_OF_STAGES, and loadStagePanels must add exactly that many
        // panels, because the index of a panel is its stage number and moveToNextStage treats
        // index NUMBER_OF_STAGES - 1 as the last stage.
        thePanels = new Vector<StageBasePanel>(NUMBER_OF_STAGES);
        theCurrentStage =  0;
        okToQuit = false;     // we can't quit the installer at the moment.
        isBackSet = false;    // enforce that backAction is not set.
        installerVersion = ""; // will hold the version number of the
                              // installer.

        backAction = new ActionListener() {
            /**
             * Set exit button to be back button events.
             * @param event for action.
             */
            public void actionPerformed(final ActionEvent event) {
                backActionPerformed();
            }
        };

        forwardAction = new ActionListener() {
            /**
             * Set forward button to be forward button events.
             * @param event for action.
             */
            public void actionPerformed(final ActionEvent event) {
                forwardActionPerformed();
            }
        };

        exitAction = new ActionListener() {
            /**
             * Set exit button to be quit button events.
             * @param event for action.
             */
            public void actionPerformed(final ActionEvent event) {
                System.exit(0);
            }
        };

        // The order matters. The panels must exist before layoutGui, which shows thePanels.get(0).
        // The buttons are created inside layoutGui, so addEventHandlers must come after it.
        loadStagePanels();
        layoutGui();
        addEventHandlers();

        // Let's grab the version number for the installer
        // from InstallerApp.
        installerVersion = versionNumber;
    }


    /**
     * Create the layout of the GUI, this will include panels, and the buttons
     * that we want on the screen.
     **/
    private void layoutGui() {

        // We will use theMainPanel to hold all stuff we want to
        // draw on the screen.
        GridBagConstraints gBC = new GridBagConstraints();

        // Define where we will start to draw on the application.
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.0;
        // Used so that the left panel is three cells high.
        gBC.gridheight = 3;
        // Add insets around the side.
        gBC.insets = new Insets(2, 10, 2, 2);

        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.BOTH;

        // Our main JPanel.
        theMainPanel = new JPanelWithBackground("background.png",
                                            new GridBagLayout());

        // Left panel holds logo + bullets.
        leftControlPanel = new LeftControlPanel();

        // The left panel sits at column 0 and spans rows 0 to 2. The remaining components go in
        // column 1.
        theMainPanel.add(new AlphaContainer(leftControlPanel), gBC);

        // Our components on the screen do not use the first two cells.
        gBC.insets = new Insets(2, 2, 2, 10);
        // Our other components will be in a single cell.
        gBC.gridheight = 1;
        // Move down a row.
        gBC.gridy++;
        // Move across a column.
        gBC.gridx++;
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;

        // The header sits at column 1, row 1.
        theMainPanel.add(createHeaderPanel(), gBC);

        // Now ready for the main panel where the stage panels are swapped in
        gBC.gridy++;

        final JPanel containerPanel =  new JPanel(new GridBagLayout());
        containerPanel.setBackground(new Color(255, 255, 255, 130));
        theSwappablePanel = new AlphaContainer(containerPanel);

        theSwappablePanel.add(getFirstPanel());

        // The stage area sits at column 1, row 2. Each stage panel is swapped into this container.
        theMainPanel.add(theSwappablePanel, gBC);

        // Now move down by four rows for the navigation buttons,
        gBC.gridy = gBC.gridy + 4;
        // just use a single row for them,
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;

        theMainPanel.add(createButtonPanel(), gBC);
    }

    /**
     * Add the action events for the two buttons on the screen.
     */
    private void addEventHandlers() {
        // The button starts as "Exit" with exitAction bound. doButtons swaps this to backAction
        // when stage 1 is reached.
        theBackOrExitButton.addActionListener(exitAction);
        theForwardButton.addActionListener(forwardAction);
    }


    /**
     * Create panel for the title of this stage to be drawn to.
     * @return JPanel to be used as the header.
     */
    private JPanel createHeaderPanel() {
        final JPanel theHeaderPanel = new JPanel();
        theHeaderPanel.setOpaque(false);
        theHeaderPanel.setBackground(new Color(255, 255, 255, 0));
        theHeaderPanel.setLayout(new GridBagLayout());

        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(2, 2, 2, 2);
        gBC.anchor = GridBagConstraints.CENTER;

        final JLabel titleLabel = new JLabel("Installing Diffusion ");
        titleLabel.setOpaque(false);
        final Font titleFont  = new Font(titleLabel.getFont().getName(),
                                   Font.BOLD, 14);

        titleLabel.setFont(titleFont);
        theHeaderPanel.add(titleLabel, gBC);

        return theHeaderPanel;
    }

    /**
     * Create the panel that holds the navigation buttons and initialises them
     * with defaults.
     * @return JPanel that is used for the buttons.
     */
    private JPanel createButtonPanel() {

        final JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setOpaque(false);
        buttonPanel.setBackground(new Color(0, 0, 0, 0));


        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(2, 2, 2, 2);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.fill = GridBagConstraints.NONE;
        final JPanel rightPanel = new JPanel(new GridBagLayout());

        theBackOrExitButton = new JButton("Exit");
        theForwardButton = new JButton("Continue");

        gBC.gridx = 0;
        rightPanel.setOpaque(false);
        buttonPanel.add(rightPanel, gBC);
        rightPanel.add(theBackOrExitButton, gBC);
        gBC.gridx++;
        rightPanel.add(theForwardButton, gBC);

        return buttonPanel;

    }

    /**
     * What needs to be done when the top right quit is pressed.
     */
    public void quitActionPerformed() {
        // Exits only while okToQuit is false. After setOkToQuit has been called, this quit does
        // nothing and the user must press the Done button instead.
        if (!okToQuit) {
            System.exit(0);
        }
        // else wait for Done button.
    }


    /**
     * What happens when the back button is pressed.
     */
    public void backActionPerformed() {
        moveBackAStage();
    }

    /**
     * What happens when the forward button is pressed.
     */
    public void forwardActionPerformed() {
        // The current panel decides whether we may advance. If valid() returns false, the stage
        // stays where it is.
        final StageBasePanel currentPanel = thePanels.get(theCurrentStage);
        if (currentPanel.valid()) {
            moveToNextStage();
        }

        // Otherwise the StageBasePanel will have put a dialog on the screen
        // to tell the user what to do.
    }

    /**
     * Force the re-process of the first panel, as we are now already
     * showing it.
     */
    public void start() {
        // layoutGui adds the first panel without calling process(), so the caller runs it here
        // once the panel is on screen.
        final StageBasePanel p =  getFirstPanel();
        p.process();
    }


    /**
     * This will be actioned when the back button has been pushed.
     */
    private void moveBackAStage() {
        // At stage 0 this does nothing, and the button is bound to exitAction there in any case.
        if (theCurrentStage > 0) {
            theCurrentStage--;
            swapPanels();

            // The DoneStage always disables the forward button.
            theForwardButton.setEnabled(true);
            // swapPanels has already called process() on this panel, so process() runs twice per
            // move and must tolerate repeated calls. The forward button is enabled before this
            // second call, so a panel that disables it in process() keeps it disabled.
            final StageBasePanel p =  thePanels.get(theCurrentStage);
            p.process();


            // Moves the bullet highlight back by one, keeping it in step with theCurrentStage.
            leftControlPanel.changeBulletItem(false);

        }
    }

    /**
     * This will be actioned when the forward button has been pushed.
     */
    public void moveToNextStage() {
        // The last stage can only be left forwards by its "Done" button, which ends the process
        // with status 0.
        if (theCurrentStage < NUMBER_OF_STAGES - 1) {
            theCurrentStage++;
            swapPanels();

            // The DoneStage always disables the forward button.
            theForwardButton.setEnabled(true);
            final StageBasePanel p =  thePanels.get(theCurrentStage);
            p.process();

            leftControlPanel.changeBulletItem(true);

        } else {
            System.exit(0);
        }
    }

    /**
     * Method for swapping the stage panels.
     * For each stage, the vector thePanels contains a panel which provides
     * a method process() - this resets the panel and sets up the specific
     * details for the stage.
     *
     */
    private void swapPanels() {

        // Only one stage panel is ever inside the container.
        theSwappablePanel.removeAll();
        theSwappablePanel.add(thePanels.get(theCurrentStage));


        // The panel is marked for re-layout here. The frame's validate() below then lays it out
        // again with its new contents.
        thePanels.get(theCurrentStage).invalidate();
        thePanels.get(theCurrentStage).process();


        // Ensure that we see the new panel and that the whole UI is refreshed.
        InstallController.getFrame().repaint();
        InstallController.getFrame().validate();

        // This must run after theCurrentStage has changed, because the button labels and listeners
        // depend on it.
        doButtons();
    }


    /**
     * Set the action for the buttons and the name of the button
     * depending on where the system is currently.
     */
    private void doButtons() {
        // First stage action is an exit as the back button should not be
        // clicked
        if (theCurrentStage == 0) {
            // Removing backAction when it is not registered has no effect. Resetting isBackSet
            // makes the next arrival at stage 1 bind backAction again.
            theBackOrExitButton.setText("Exit");
            theBackOrExitButton.removeActionListener(backAction);
            theBackOrExitButton.addActionListener(exitAction);
            isBackSet = false;
        }
        // Back button is only enabled after the 1st stage has done its work
        if (theCurrentStage == 1 && !isBackSet) {
            theBackOrExitButton.setText("Go Back");
            theBackOrExitButton.removeActionListener(exitAction);
            theBackOrExitButton.addActionListener(backAction);
            isBackSet = true;
        }
        // When on the last stage, we don't need the navigation buttons any
        // more.
        if (theCurrentStage == NUMBER_OF_STAGES - 1) {
            theBackOrExitButton.setVisible(false);
            theForwardButton.setText("Done");
            theForwardButton.setVisible(true);
            return;
        }

        theBackOrExitButton.setVisible(true);
        theForwardButton.setVisible(true);
    }


    /**
     * This will load all of the stages that the installer will run through.
     * This will be in order, so once a stage is finished with it shouldn't
     * 'go back' to it unless it's redone.
     */
    private void loadStagePanels() {
        // The order of adds defines the stage order. There must be exactly NUMBER_OF_STAGES
        // entries.
        thePanels.add(new WelcomePanel(this));
        thePanels.add(new LicensePanel(this));

        thePanels.add(new DirectoriesPanel(this));

        thePanels.add(new InstallablesPanel(this));

        thePanels.add(new ProgressPanel(this));

        thePanels.add(new InstallPanel(this));
    }


    /**
     * Return the first stage of the installer so that when later stages are
     * reached any actions can be done.
     * @return StageBasePanel
     */
    private StageBasePanel getFirstPanel() {
        return thePanels.get(0);
    }
    /**
     *
     * @return The main GUI panel which the other components need to add to it
     */
    public JPanel getMainPanel() {
        return theMainPanel;
    }
    /**
     * Remove all navigation button, This is used if the last stage does
     * not need to navigate backwards.
     */
    public void removeNavigationButtons() {
        // These stay hidden only until the next stage change, because doButtons sets visibility
        // again.
        theBackOrExitButton.setVisible(false);
        theForwardButton.setVisible(false);
    }

    /**
     * This allows the forward button to be disabled.
     */
    public void disableForwardButton() {
        theForwardButton.setEnabled(false);
    }

    /**
     * This allows the forward button to be enabled.
     */
    public void enableForwardButton() {
        theForwardButton.setEnabled(true);
    }

    /**
     * This tells the installer that it is ok to terminate now because current
     * context has been met.
     */
    public void setOkToQuit() {
        okToQuit = true;
    }

   /**
     * Allow other stages to have access to the version number as it's currently
     * set.
    * @return String representation of the installer version number.
    */
    public String getInstallerVersion() {
        return installerVersion;
    }
}
