/*
 * Shows the list of components to be installed as read-only text. The first call to process builds
 * the text area once, guarded by the inherited isLoaded flag. Every call then rewrites the text,
 * so the list reflects the installables the controller reports at that moment.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.Installable;
import com.dortaria.diffusion.installer.Installables;
import com.dortaria.diffusion.installer.gui.InstallWizard;
import com.dortaria.diffusion.installer.util.ConsoleTextArea;

import java.awt.GridBagConstraints;

public class ProgressPanel extends StageBasePanel {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the first process call, so setText must only run after layoutPanel has been
     * called.
     */
    private ConsoleTextArea theTextArea;

    public ProgressPanel(final InstallWizard wizard) {
        super(wizard);
    }

    private void layoutPanel() {
        this.theTextArea = new ConsoleTextArea();
        this.theTextArea.setEditable(false);
        this.theTextArea.setOpaque(false);

        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.BOTH;
        gBC.anchor = GridBagConstraints.CENTER;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = 2;
        getMainPanel().add(this.theTextArea, gBC);
    }

    private void setText() {
        // setText replaces everything already shown, so repeated process calls never pile up
        // duplicate lines.
        this.theTextArea.setText("\n\n\n\nThe following components will be installed:\n");

        // This line is written unconditionally; the loop below only appends to it.
        this.theTextArea.append("\t - Diffusion Server\n");

        final Installables installables = InstallController.getInstallables();

        // With no installables, only the fixed server line is shown. With three installables of
        // which one is required, two component lines appear.
        if (installables != null) {
            for (final Installable installable : installables.getInstallables()) {
                if (installable.isRequired()) {
                    this.theTextArea.append("\t - ");
                    this.theTextArea.append(installable.getName());
                    this.theTextArea.append("\n");
                }
            }
        }
    }

    @Override
    public void process() {
        if (!this.isLoaded) {
            // Layout panel
            layoutPanel();

            this.isLoaded = true;
        }

        setText();
    }

    @Override
    public boolean valid() {
        return true;
    }
}
