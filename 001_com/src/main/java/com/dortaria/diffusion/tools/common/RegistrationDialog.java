/*
 * Dialog that asks for one topic name. The constructor lays out a text field with OK and Cancel
 * buttons, then packs and shows itself; both buttons hide it, and only OK sets isOK, which tells
 * an OK apart from a cancel before the topic is read through getTopicSet.
 */
package com.dortaria.diffusion.tools.common;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.base.gui.BaseDialog;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RegistrationDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private JTextField theTopicField;
    private boolean isOK = false;

    public RegistrationDialog(JFrame aFrame,String aName) {
        super(aFrame, true);
        setTitle(aName);
        layoutDialog();
        // pack runs after the layout so the window is sized to the label, field and buttons before
        // it is shown.
        pack();
        setVisible(true);
    }

    private void layoutDialog() {
        Container theContainer = getContentPane();
        theContainer.setLayout(new GridBagLayout());
        GridBagConstraints gBC = getBaseConstraints();

        JLabel aLabel = new JLabel("Topic");
        theContainer.add(aLabel, gBC);

        gBC.gridy++;
        // The field spans two columns so it lines up over both the OK and Cancel buttons below it.
        gBC.gridwidth = 2;

        theTopicField = new JTextField(20);
        theContainer.add(theTopicField, gBC);

        gBC.gridy++;
        gBC.gridwidth = 1;
        JButton aButton = new JButton("OK");
        aButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent anEvent) {
                doOKAction();
            }
        });
        theContainer.add(aButton, gBC);
        // Cancel goes in the next column of the same row.
        gBC.gridx++;

        aButton = new JButton("Cancel");
        aButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent anEvent) {
                doCancelAction();
            }
        });
        theContainer.add(aButton, gBC);
    }

    private void doOKAction() {
        isOK = true;
        setVisible(false);
    }

    private void doCancelAction() {
        setVisible(false);
    }

    /**
     * Wraps whatever text is in the field at call time; nothing is trimmed or checked.
     */
    public TopicSet getTopicSet() {
        return new TopicSet(theTopicField.getText());
    }

    public boolean isOK() {
        return isOK;
    }
}
