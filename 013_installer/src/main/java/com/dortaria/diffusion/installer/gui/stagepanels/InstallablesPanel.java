/*
 * Lets the user choose which of InstallController's installables are marked required, with one
 * checkbox each plus an All box. The checkboxes are built on the first process() call; each is
 * seeded from isRequired() and keyed by installable name in theInstallables. Ticking a box calls
 * setRequired() on the matching installable and recomputes All. Ticking All pushes its state to
 * every checkbox and every installable.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.Installable;
import com.dortaria.diffusion.installer.Installables;
import com.dortaria.diffusion.installer.gui.InstallWizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Installable products selection Panel
 */

public class InstallablesPanel extends StageBasePanel {

    /*
     * All installable selection or deselection is required?
     */
    private JCheckBox theAllBox;

    /*
     * List of installable selection
     */
    private List<JCheckBox> theJCheckboxInstallables;

    /**
     * Maps a name to its installable. Each checkbox's action command holds the same name, which is
     * how changeInstallable() finds its target.
     */
    private final Map<String, Installable> theInstallables = new HashMap<String, Installable>();

    // ID used during serialization;
    private static final long serialVersionUID = 1L;

    public InstallablesPanel(InstallWizard aWizard)
    {
        super(aWizard);
    }

    private void layoutPanel() {

        getMainPanel().setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();

        gBC.fill = GridBagConstraints.NONE;
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;

        gBC.gridx = 0;
        gBC.gridy = 0;

        theAllBox = new JCheckBox("All");
        theAllBox.setSelected(false);
        theAllBox.setOpaque(false);
        theAllBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSelectAll();
            }
        });

        getMainPanel().add(theAllBox, gBC);
        gBC.gridy++;
        getMainPanel().add(new JLabel(""), gBC);

        // Checkboxes go in column 1, so they sit indented under All. Because gridy is bumped again
        // before each add, the first checkbox lands in row 3.
        gBC.gridy++;
        gBC.gridx++;
        theJCheckboxInstallables = new Vector<JCheckBox>();
        final Installables installables = InstallController.getInstallables();

        // With no installables, only the All box and the spacer are shown.
        if (installables != null) {
            for (final Installable installable : installables.getInstallables())
            {
                gBC.gridy++;
                final JCheckBox checkbox = new JCheckBox(installable.getName());
                checkbox.setOpaque(false);
                checkbox.setActionCommand(installable.getName());
                checkbox.setSelected(installable.isRequired());
                checkbox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        changeInstallable(e);
                    }
                });
                theInstallables.put(installable.getName(), installable);
                theJCheckboxInstallables.add(checkbox);
                getMainPanel().add(checkbox, gBC);
            }
        }
    }


    /**
     * Start this stage
     */
    public void process() {

        // The layout is built lazily on first entry and only once, so moving back and forth
        // between stages does not add duplicate checkboxes.
        if (!isLoaded) {
            layoutPanel();
            isLoaded = true;
        }
    }

    /**
     * If we return false, the wizard will not let us leave this page
     *
     * @return true if we are allowed to proceed;
     */
    public boolean valid() {
        // Any selection, including none, is accepted.
        return true;
    }

    /**
     * Select all the installables
     */
    private void doSelectAll() {
        // setSelected() changes a checkbox's state without firing action events, so
        // changeInstallable() is not called here; the installables are updated in the second loop
        // instead.
        for (JCheckBox checkbox : theJCheckboxInstallables) {
            checkbox.setSelected(theAllBox.isSelected());
        }
        for (Installable installable : theInstallables.values()) {
            installable.setRequired(theAllBox.isSelected());
        }
    }

    /**
     * An Installable is selected or deselected
     *
     * @param e The event
     */

    private void changeInstallable(ActionEvent e) {
        final String command = e.getActionCommand();
        final Installable installable = theInstallables.get(command);
        final JCheckBox checkBox = (JCheckBox) e.getSource();
        installable.setRequired(checkBox.isSelected());

        // All is ticked only when every checkbox is selected. For example, with 2 of 3 boxes
        // ticked, All is cleared.
        boolean allSelected = true;
        for (JCheckBox checkbox : theJCheckboxInstallables) {
            if(!checkbox.isSelected()) {
                allSelected = false;
                break;
            }
        }
        theAllBox.setSelected(allSelected);
    }
}
