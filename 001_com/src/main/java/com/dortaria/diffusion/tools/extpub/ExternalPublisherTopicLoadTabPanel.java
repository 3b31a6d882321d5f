package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BasePanel;
import com.dortaria.diffusion.tools.common.EncodingComboBox;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * External Publisher Topic Load Tab Panel.
 */
public class ExternalPublisherTopicLoadTabPanel extends BasePanel
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Topic Load Box.
     */
    private ExternalPublisherTextArea theTopicLoadBox;
    /**
     * External Publisher Controller.
     */
    private final ExternalPublisherController theController;
    /**
     * Encoding Combo Box.
     */
    private EncodingComboBox theEncodingBox;
     /**
     * Constructor.
     * 
     * @param controller - External Publisher Controller
     */
    public ExternalPublisherTopicLoadTabPanel(ExternalPublisherController controller)
    {
        theController = controller;
        layoutPanel();
    }

    /**
     * Lays out the encoding box, label and topic load area.
     */
    private void layoutPanel()
    {
        GridBagConstraints gBC = getBaseConstraints();
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        // The encoding box takes column 0 of the first row, with the title in column 1.
        theEncodingBox = new EncodingComboBox();
        add(theEncodingBox, gBC);
        gBC.gridx++;

        JLabel label = new JLabel("<html><b>Topic Load</b></hmtl>",
                SwingConstants.CENTER);
        add(label, gBC);
        gBC.gridy++;
        gBC.gridx = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        // The load area spans both columns and takes all extra height.
        gBC.gridwidth = 2;
        gBC.fill = GridBagConstraints.BOTH;
        // The area brings the shared popup menu, so the load text can be validated, formatted or
        // counted.
        theTopicLoadBox = new ExternalPublisherTextArea(theController, 2, 20);
        add(createScrollPane(theTopicLoadBox), gBC);
    }

    /**
     * @return topic load text area contents
     */
    String getTopicLoad()
    {
        return theTopicLoadBox.getText();
    }

    /**
     * @param text - populate topic load text area
     */
    void setTopicLoad(String text)
    {
        theTopicLoadBox.setText(text);
    }

    /**
     * @return message encoding from combo box
     */
    byte getMessageEncoding()
    {
        // Returns the byte code of the selected encoding, the form the send events carry.
        return theEncodingBox.getSelectedEncoding();
    }

    /**
     * @return message encoding text combo box
     */
    String getTopicLoadEncoding()
    {
        // Returns the string form of the encoding, the same form that setTopicLoadEncoding
        // accepts.
        return theEncodingBox.getEncodingString();
    }

    /**
     * Set encoding text combo box.
     *
     * @param encoding - encoding string
     */
    void setTopicLoadEncoding(String encoding)
    {
        theEncodingBox.setEncoding(encoding);
    }

}
