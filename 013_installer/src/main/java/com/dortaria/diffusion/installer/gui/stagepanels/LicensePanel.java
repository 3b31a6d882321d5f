/*
 * Shows the licence text with Accept and Decline radio buttons, and holds the wizard here until
 * the licence is accepted. On entry, process() disables the forward button and sends an event to
 * InstallController. Choosing Accept re-enables the forward button and moves straight to the next
 * stage, while Decline leaves it disabled. valid() reports whether Accept is selected.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.gui.InstallWizard;
import com.dortaria.diffusion.installer.gui.InstallerEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * License Panel
 */


public final class LicensePanel extends StageBasePanel {
    // ID used during serialization;
    private static final long serialVersionUID = 1L;

    private JRadioButton theAcceptButton;
    private JRadioButton theDeclineButton;

    public LicensePanel(InstallWizard aWizard)
    {
        super(aWizard);
        layoutGui();
        addEventHandlers();
    }

    private void layoutGui()
    {
        getMainPanel().setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();

        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;

        // License tabbed pane
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = 2;
        JTabbedPane tabbedPane = new JTabbedPane();

        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setMargin(new Insets(10, 10, 10, 10));

        // The licence page is read from the classpath. If it cannot be found or loaded, the
        // exception is swallowed and the tab shows an empty pane.
        URL url = ClassLoader.getSystemResource("com/dortaria/diffusion/installer/resources/DortaRiaEULA.html");
        try {
            editorPane.setPage(url);
        } catch (Exception ignore) {
        }

        tabbedPane.add("Push Technology", new JScrollPane(editorPane));

        getMainPanel().add(tabbedPane, gBC);

        // License buttons
        theAcceptButton = new JRadioButton("Accept");
        theDeclineButton = new JRadioButton("Decline");

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(theAcceptButton);
        buttonGroup.add(theDeclineButton);
        // Both buttons share one group, so only one can be selected at a time. Decline starts
        // selected, so valid() is false until the user picks Accept.
        theDeclineButton.setSelected(true);

        gBC.weightx = 1.0;
        gBC.weighty = 0;
        gBC.gridwidth = 1;
        gBC.fill = GridBagConstraints.NONE;
        gBC.gridy++;
        getMainPanel().add(theAcceptButton, gBC);
        gBC.gridx++;
        getMainPanel().add(theDeclineButton, gBC);
    }

    /*
     * Set the license text in the third parties tab
     */
    private JScrollPane createThirdPartyText()
    {
        // Builds a scroll pane for the third-party notices page from the classpath root; if
        // loading fails, the pane is left empty.
        URL url = ClassLoader.getSystemResource("ThirdPartySoftware.html");
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setMargin(new Insets(10, 10, 10, 10));
        JScrollPane scrollPane = new JScrollPane(editorPane);
        try {
            editorPane.setPage(url);
        } catch (IOException exception) {
        }
        return scrollPane;
    }

    private void addEventHandlers()
    {
        // Both buttons route to updateWizard(), which acts only when Accept is selected.
        theAcceptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent anActionEvent) {
                updateWizard();
            }
        });
        theDeclineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent anActionEvent) {
                updateWizard();
            }
        });
    }

    /*
     * Enable the forward button and move on if accepted
     */
    private void updateWizard()
    {
        // The group is set back to Decline before moving on, so on any later visit valid() is
        // false until Accept is chosen again.
        if (valid()) {
            theDeclineButton.setSelected(true);
            getWizard().enableForwardButton();
            getWizard().moveToNextStage();
        }
    }

    /*
     * Disable the forward button until selection is made
     */
    @Override
    public void process()
    {
        // Runs each time the stage is entered, so the forward button stays off until Accept is
        // chosen on this visit.
        getWizard().disableForwardButton();
        InstallController.processEvent(new InstallerEvent(this, 4));
    }

    public void backup()
    {
        // Sets Decline, which makes valid() false until Accept is chosen again.
        theDeclineButton.setSelected(true);
    }

    /**
     * Is everything valid. If we return false, the wizard will not let us leave this page
     * @return true if we are allowed to proceed;
     */
    @Override
    public boolean valid()
    {
        return theAcceptButton.isSelected();
    }
}
