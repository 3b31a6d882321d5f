/*
 * Base for the wizard's stage panels. It is a transparent layered pane fixed at 400x300 whose
 * content goes into an inner etched, transparent panel reached through getMainPanel. The
 * superclass constructor builds that inner panel, so it already exists when a subclass constructor
 * body runs. Subclasses supply process and valid, and may use isLoaded to do one-time setup on
 * their first process call.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.gui.InstallWizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public abstract class StageBasePanel extends JLayeredPane {

    private static final long serialVersionUID = 1L;
    /**
     * The same size is returned as minimum, preferred and maximum, so a layout manager can neither
     * grow nor shrink the panel.
     */
    private static final Dimension SIZE = new Dimension(400, 300);

    private JPanel theMainPanel;
    private InstallWizard theWizard;

    /**
     * Package-private and initially false; only subclasses set it.
     */
    boolean isLoaded = false;

    public StageBasePanel(final InstallWizard wizard) {
        super();

        this.theWizard = wizard;

        // Layout GUI
        layoutGui();
    }

    private void layoutGui() {
        // Set background to transparent
        setOpaque(false);
        // An alpha of 0 keeps the background fully transparent.
        setBackground(new Color(255, 255, 255, 0));

        // Layout
        setLayout(new GridBagLayout());

        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 1;
        gBC.weighty = 0;
        gBC.insets = new Insets(0, 0, 0, 0);
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.anchor = GridBagConstraints.NORTHWEST;

        this.theMainPanel = new JPanel();
        this.theMainPanel.setOpaque(false);
        this.theMainPanel.setBorder(BorderFactory.createEtchedBorder());

        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        // Moving to row 1 places the main panel below an empty row 0. Fill BOTH overrides the
        // earlier HORIZONTAL setting, and the 0.5 weights let the panel take spare space.
        gBC.gridy++;
        add(this.theMainPanel, gBC);
    }

    public JPanel getMainPanel() {
        return this.theMainPanel;
    }

    @Override
    public Dimension getMaximumSize() {
        return SIZE;
    }

    @Override
    public Dimension getMinimumSize() {
        return SIZE;
    }

    @Override
    public Dimension getPreferredSize() {
        return SIZE;
    }

    public InstallWizard getWizard() {
        return this.theWizard;
    }

    public abstract void process();

    public abstract boolean valid();
}
