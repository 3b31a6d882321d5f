/*
 * Right-click menu for an XML message text area. Each item edits or checks the text of the one
 * text area it was built with. Results that are not written back into the area are handed to the
 * controller as events or shown in a dialog. The controller and text area are fixed at
 * construction, and every action reads the area's current text at the moment the item is chosen.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;
import com.dortaria.diffusion.message.MessageUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import org.w3c.dom.Document;

/**
 * External Publisher Popup Menu.
 */
public class ExternalPublisherPopupMenu extends JPopupMenu
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Text area.
     */
    private final JTextArea theTextArea;
    /**
     * External Publisher Controller.
     */
    private final ExternalPublisherController theController;
    /**
     * xfuse string.
     */
    private static final String XFUSE_STRING = 
            "<xfuse><new></new><vars></vars>" +
            "<call><method></method><arg></arg></call></xfuse>";

    /**
     * Constructor.
     * 
     * @param controller - External Publisher Controller
     * @param textArea   - Text Area
     */
    ExternalPublisherPopupMenu(ExternalPublisherController controller, 
            JTextArea textArea)
    {
        theController = controller;
        theTextArea = textArea;
        createMenu();
    }
    
    /**
     * Creates the menu items and wires their actions.
     */
    private void createMenu()
    {
        // Items appear in the menu in the order they are added below, not the order in which their
        // listeners are wired.
        JMenuItem clear = new JMenuItem("Clear Message");
        JMenuItem xfuse = new JMenuItem("New XFuse message");
        JMenuItem validate = new JMenuItem("Validate XML");
        JMenuItem formatPretty = new JMenuItem("Format Pretty XML");
        JMenuItem formatFlat = new JMenuItem("Format Flat XML");
        JMenuItem count = new JMenuItem("Count");
        
        add(clear);
        add(xfuse);
        add(validate);
        add(formatPretty);
        add(formatFlat);
        add(count);
        
        // Each listener only forwards to a private method, so every action runs on the Swing event
        // dispatch thread when its item is chosen.
        clear.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doClear();
            }
        });
        
        xfuse.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doXFuse();
            }
        });
        
        validate.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doValidate();
            }
        });
        
        formatPretty.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doPrettyFormat();
            }
        });
        
        formatFlat.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doFlatFormat();
            }
        });

        count.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doCount();
            }
        });

    }
    
    /**
     * Parses the text as XML and reports whether it is valid.
     */
    private void doValidate()
    {
        try
        {
            // Parsing is the whole check. The returned document is discarded, and any parse
            // failure skips the success event and goes to the catch block.
            XMLUtils.createDocument(theTextArea.getText());
            // Action code 22 is the one the status bar shows as XML Valid.
            theController.processEvent(
                    new ExternalPublisherEvent(this, 22));
        }
        catch (Exception ex)
        {
            // The dialog is given only the exception's message text, not the exception itself.
            new BaseExceptionDialog(ex.getMessage(), theController);
        }  
    }
    
    /**
     * Reformats the text as indented XML.
     */
    private void doPrettyFormat()
    {    
        try
        {
            Document doc = XMLUtils.createDocument(theTextArea.getText());
            // The true flag selects the indented form; doFlatFormat calls the one-argument
            // serialize to get the unindented form.
            theTextArea.setText(XMLUtils.serialize(doc, true));
        }
        catch (Exception ex)
        {
            // On a parse or serialize failure the text area keeps its old text, because setText is
            // never reached, and the error goes only to standard error.
            System.err.println(ex);
        }
    }

    /**
     * Reformats the text as flat XML.
     */
    private void doFlatFormat()
    {
        try
        {
            Document doc = XMLUtils.createDocument(theTextArea.getText());
            theTextArea.setText(XMLUtils.serialize(doc));
        }
        catch (Exception ex)
        {
            System.err.println(ex);
        }
    }

    /**
     * Clears the text area.
     */
    private void doClear()
    {
        theTextArea.setText("");
    }    
    
    /**
     * Reports the length of the message in internal format.
     */
    private void doCount()
    {
        // The count is taken after conversion to internal format, so it is the length of the
        // converted string, not of the raw text in the area.
        String message = MessageUtils.stringToInternalFormat(theTextArea.getText());
        theController.processEvent(new ExternalPublisherCountEvent(this,
                message.length()));
    }

    /**
     * Fills the text area with an empty xfuse template.
     */
    private void doXFuse()
    {
        // Replaces any existing text with the empty template rather than inserting it at the
        // caret.
        theTextArea.setText(XFUSE_STRING);
    }

}
