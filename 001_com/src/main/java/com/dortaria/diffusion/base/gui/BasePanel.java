package com.dortaria.diffusion.base.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base class for the panels of the GUI tools, laid out with a GridBagLayout.
 */
public class BasePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a panel with the default background.
     */
    public BasePanel() {
        setLayout(new GridBagLayout());
    }

    /**
     * Creates a panel with the given background.
     * 
     * @param background
     *            the background colour
     */
    public BasePanel(Color background) {
        this();
        setBackground(background);
    }

    /**
     * Gets the default constraints for layout.
     * 
     * @return a new default constraints object
     */
    public GridBagConstraints getBaseConstraints() {
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.insets = new Insets(2, 2, 2, 2);
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.anchor = GridBagConstraints.NORTHWEST;
        return gBC;
    }

    /**
     * Wraps a component in a scroll pane.
     * 
     * @param component
     *            the component to scroll
     * @return the scroll pane
     */
    public JScrollPane createScrollPane(Component component) {
        return new JScrollPane(component);
    }
}
