package com.dortaria.diffusion.base.gui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button that shows only a small icon, with its text as a tool tip.
 */
public class SmallButton extends JButton {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param imageName
     *            the file name of the icon, loaded by {@link BaseUtils}
     * @param toolTip
     *            the tool tip text
     */
    public SmallButton(String imageName, String toolTip) {
        super(BaseUtils.loadImageIcon(imageName));
        setToolTipText(toolTip);
        setMargin(new Insets(1, 1, 1, 1));
    }
}
