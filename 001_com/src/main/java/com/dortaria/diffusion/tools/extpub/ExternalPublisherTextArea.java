package com.dortaria.diffusion.tools.extpub;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Text area with an External Publisher popup menu on right click.
 */
public class ExternalPublisherTextArea extends JTextArea
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Popup menu.
     */
    private ExternalPublisherPopupMenu thePopupMenu;

    /**
     * Constructor.
     *
     * @param controller - external publisher controller
     * @param rows - number of rows of text area
     * @param cols - number of columns
     */
    ExternalPublisherTextArea(ExternalPublisherController controller, int rows, int cols)
    {
        super(rows, cols);
        // Each text area gets its own popup menu bound to itself, so the menu actions edit only
        // this area.
        thePopupMenu = new ExternalPublisherPopupMenu(controller, this);
        addPopupMenu();
    }

    /**
     * Shows the popup menu on right mouse clicks.
     */
    private void addPopupMenu()
    {
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The menu opens on a completed right-button click, not on press.
                if (SwingUtilities.isRightMouseButton(e))
                {
                    ExternalPublisherTextArea.this.popup(e);
                }
            }
        });

    }

    /**
     * Shows the popup menu at the mouse position.
     *
     * @param e - mouse event
     */
    private void popup(MouseEvent e)
    {
        // The coordinates are relative to this component, which is what JPopupMenu.show expects.
        thePopupMenu.show(this, e.getX(), e.getY());
    }
}
