/*
 * Shows the installer's six stages as a column of labels whose icons mark each one as completed,
 * active or pending. initiateSteps() creates the labels with only the first one active, and
 * layoutGui() places them top to bottom in list order. changeBulletItem() then moves the active
 * marker one step as the wizard moves forward or back.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.util.InstallUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays the progress through the install process
 *
 */

public class LeftControlPanel extends JPanel {

    private List<JLabel> installerSteps = new ArrayList<JLabel>();
    private int stepIndex = 0;
    private final ImageIcon imagePointActive = InstallUtils.loadInstallImageIcon("point-active.png");
    private final ImageIcon imagePointInactive = InstallUtils.loadInstallImageIcon("point-inactive.png");
    private final ImageIcon imagePointCompleted = InstallUtils.loadInstallImageIcon("point-completed.png");
    private Font labelFont;
    private static final long serialVersionUID = 1L;

    /**
     * Construct the initial stage
     */
    public LeftControlPanel()
    {
        initiateSteps();
        layoutGui();
    }

    /**
     * Creates the step labels, with the first one active
     */
    private void initiateSteps() {
        installerSteps.add(new JLabel("Introduction", imagePointActive, JLabel.RIGHT));

        installerSteps.add(new JLabel("License agreement", imagePointInactive, JLabel.RIGHT));

        installerSteps.add(new JLabel("Destination directory", imagePointInactive, JLabel.RIGHT));

        installerSteps.add(new JLabel("Select products", imagePointInactive, JLabel.RIGHT));

        installerSteps.add(new JLabel("Confirmation", imagePointInactive, JLabel.RIGHT));

        installerSteps.add(new JLabel("Summary", imagePointInactive, JLabel.RIGHT));

        // Every step uses the family of the first label's default font, set to bold at 12 points.
        labelFont = new Font(installerSteps.get(0).getFont().getName(), Font.BOLD, 12);

    }

    private void layoutGui() {
        GridBagConstraints gBC = new GridBagConstraints();
        setLayout(new GridBagLayout());
        setOpaque(false);
        setBackground(new Color(0, 0, 0, 0));

        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.insets = new Insets(10, 2, 2, 10);
        gBC.fill = GridBagConstraints.NONE;
        gBC.anchor = GridBagConstraints.WEST;

        // List order is display order, with one row per step starting at row 0.
        for (JLabel step : installerSteps) {
            step.setOpaque(false);
            step.setFont(labelFont);
            add(step, gBC);
            gBC.gridy++;
        }
    }

    /*
     * Move to the next activity label item
     */
    public void changeBulletItem(boolean forward) {
        // Moving forward marks the current step completed, and moving back returns it to inactive;
        // either way the new current step becomes active. For example, going forward from index 2
        // completes Destination directory and activates Select products. stepIndex must stay
        // within 0 to 5, because a step past either end throws IndexOutOfBoundsException.
        if (forward) {
            installerSteps.get(stepIndex).setIcon(imagePointCompleted);
            stepIndex++;
        } else {
            installerSteps.get(stepIndex).setIcon(imagePointInactive);
            stepIndex--;
        }
        installerSteps.get(stepIndex).setIcon(imagePointActive);
    }
}
