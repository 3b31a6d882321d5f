package com.dortaria.diffusion.installer.gui.base;

import com.dortaria.diffusion.installer.util.InstallFileView;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * General purpose Panel that wraps a directory select panel
 */

public class PathSelectorWidget extends JPanel implements MouseListener {
    //ID used during serialization;
    private static final long serialVersionUID = 1L;
    private final JFrame theFrame;
    private JTextField theTextField;
    private OpenButton theOpenButton;
    /**
     * Shared by every instance. Each new widget replaces it, so all widgets open the chooser built
     * by the most recent constructor.
     */
    private static JFileChooser theFileChooser;
    private static final Insets WIDGET_INSETS = new Insets(0, 0, 0, 0);
    private PathSelectorWidgetListener theCallBack = null;
    private JPopupMenu thePopupMenu = null;
    private String theDialogText;

    /**
     * Creates an instance
     *
     * @param frame The main dialog container
     */
    public PathSelectorWidget(JFrame frame)
    {
        theFrame = frame;

        setOpaque(false);
        setBackground(new Color(0, 0, 0, 0));
        // Order matters: layoutGui creates the text field and the open button that the popup
        // action and addEventHandlers use.
        layoutGui();
        createFileChooser();
        createPopupMenu();
        addEventHandlers();
    }

    /**
     * Creates the shared FileChooser instance
     */
    private void createFileChooser() {
        // Replaces any chooser made by an earlier widget. Only the dialog title is set per
        // instance, in selectAction.
        theFileChooser = new JFileChooser();
        theFileChooser.setMultiSelectionEnabled(false);
        theFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        theFileChooser.setFileView(new InstallFileView());
    }

    /**
     * Sets the dialog text
     *
     * @param aText A String
     */
    public void setChooserFrameText(String aText) {
        theDialogText = aText;
    }

    /**
     * Creates a right click pop-up menu
     */
    private void createPopupMenu() {
        thePopupMenu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Clear");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // The path is emptied before the listener runs, so the listener reads the empty
                // path.
                clear();
                runCallBack();
            }
        });
        thePopupMenu.add(menuItem);
    }

    /**
     * Clear the Text of the Text Component
     */
    private void clear() {
        theTextField.setText("");
    }

    /**
     * Performs the GUI layout
     */
    private void layoutGui() {
        setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.insets = WIDGET_INSETS;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridwidth = 2;

        // The panel was made non-opaque in the constructor, so it does not paint this colour
        // itself.
        setBackground(Color.white);
        theTextField = new JTextField(32);
        // Read-only, so the path changes only through the chooser, the Clear item or setText.
        theTextField.setEditable(false);

        // The field starts with the canonical path of the working directory. If resolving it
        // fails, the field stays empty and isEmpty() returns true.
        File file = new File(".");
        try {
            theTextField.setText(file.getCanonicalPath().toString());
        }
        catch (IOException ignored) {
        }

        this.add(theTextField, gBC);
        gBC.fill = GridBagConstraints.BOTH;
        gBC.gridwidth = 1;

        theOpenButton = new OpenButton();

        // Column 2, because the text field spans columns 0 and 1.
        gBC.gridx += 2;
        gBC.weightx = 0.0;
        gBC.weighty = 1;
        this.add(theOpenButton, gBC);

    }

    /**
     * Sets the text value
     *
     * @param aText The text String
     */
    public void setText(String aText) {
        theTextField.setText(aText);
    }

    /**
     * Adds the open button event handler
     */
    private void addEventHandlers()
    {
        theTextField.addMouseListener(this);
        theOpenButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent anActionEvent) {
                selectAction();
            }
        });
    }

    /**
     * Shows the chooser and stores the selected directory
     */
    private void selectAction() {
        theFileChooser.setDialogTitle(theDialogText);
        int result = theFileChooser.showSaveDialog(theFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = theFileChooser.getSelectedFile();
            // An unreadable selection leaves the field unchanged, but the callback below still
            // runs for any approved dialog.
            if (selectedFile.canRead()) {
                theTextField.setText(selectedFile.getPath());
            }
            runCallBack();
        }
    }

    /**
     * Registers the listener called when the path is selected or cleared
     *
     * @param aListener The listener
     */
    public void registerInterest(PathSelectorWidgetListener aListener)
    {
        theCallBack = aListener;
    }

    /**
     * Executes the callback
     */
    private void runCallBack()
    {
        if (theCallBack != null) {
            theCallBack.widgetActionPerformed();
        }
    }

    /**
     * Returns the text
     *
     * @return The path string
     */
    public String getPath() {
        return theTextField.getText();
    }

    /**
     * Indicates if the current text area is empty
     *
     * @return true if is has no contents
     */
    public boolean isEmpty() {
        // Only a null or zero-length text counts as empty. A path of spaces does not.
        if ((theTextField.getText() == null) || (theTextField.getText().equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * Button Subclass
     */
    private static class OpenButton extends JButton {
        private static final long serialVersionUID = 1L;

        OpenButton() {
            super("...", null);
            setMargin(WIDGET_INSETS);
            setBackground(Color.white);
            setBorderPainted(true);
        }
    }

    /**
     * Process mouse click pop up events
     *
     * @param e The event
     */
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            // The click position is used as the offset within the text field.
            thePopupMenu.show(theTextField, e.getX(), e.getY());
        }
    }

    /**
     * Only clicks are handled. The other mouse events do nothing.
     */
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
}
