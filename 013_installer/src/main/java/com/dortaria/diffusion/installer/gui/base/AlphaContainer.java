package com.dortaria.diffusion.installer.gui.base;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Holds a component whose background colour is translucent. Swing does not paint a
 * translucent background of an opaque component correctly, so the component is made
 * transparent and this container paints its background colour instead.
 */
public class AlphaContainer extends JComponent {

    private static final long serialVersionUID = 1L;

    private final JComponent theComponent;

    /**
     * @param component the component to hold, with a translucent background colour.
     */
    public AlphaContainer(final JComponent component) {
        theComponent = component;
        setLayout(new BorderLayout());
        setOpaque(false);
        component.setOpaque(false);
        add(component);
    }

    @Override
    public void paintComponent(final Graphics g) {
        g.setColor(theComponent.getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
