/*
 * Asks for the directory Diffusion will be installed under and keeps InstallController's install
 * directory in step with a PathSelectorWidget. The controller is given the widget's starting path
 * during layout. It is then updated through the widget's callback whenever a directory is chosen
 * or the field is cleared. process() refreshes the label with the product version each time the
 * stage is entered, and valid() keeps the wizard here while the path is empty.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.gui.InstallWizard;
import com.dortaria.diffusion.installer.gui.base.PathSelectorWidget;
import com.dortaria.diffusion.installer.gui.base.PathSelectorWidgetListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

/**
 * Select the product directory
 */


public final class DirectoriesPanel extends StageBasePanel {
    private static final long serialVersionUID = 1L;
    private PathSelectorWidget theSelectProductWidget;
    private JLabel theInstallLabel;

    public DirectoriesPanel(InstallWizard aWizard)
    {
        super(aWizard);
        layoutGui();
        addEventHandlers();
    }

    //Called on creation
    private void layoutGui()
    {
        getMainPanel().setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.anchor = GridBagConstraints.NORTHWEST;

        getMainPanel().add(new JLabel("Select or create the root directory of Diffusion."), gBC);

        gBC.gridy++;
        getMainPanel().add(new JLabel(" "), gBC);

        gBC.gridy++;

        theInstallLabel = new JLabel ("The installer will create the folder ");

        getMainPanel().add(theInstallLabel, gBC);

        gBC.gridy++;
        getMainPanel().add(new JLabel(" "), gBC);

        //product installation directory
        gBC.gridy++;

        getMainPanel().add(new JLabel("Product Directory:"), gBC);

        gBC.gridy++;
        // The widget starts out showing the canonical path of the working directory. That value is
        // copied into the controller at once, so an install directory is set even if the user
        // never opens the chooser.
        theSelectProductWidget = new PathSelectorWidget(InstallController.getFrame());
        InstallController.setInstallDir(theSelectProductWidget.getPath());
        theSelectProductWidget.setChooserFrameText("Select product directory");

        getMainPanel().add(theSelectProductWidget, gBC);
    }

    /**
     * Add event handlers to widget
     */
    private void addEventHandlers()
    {
        // This must run after layoutGui(), which creates the widget. Both a chooser selection and
        // the Clear menu item end up in updateInstallDirectory(), so a cleared field also sets the
        // controller's directory to an empty string.
        theSelectProductWidget.registerInterest(new PathSelectorWidgetListener() {
            public void widgetActionPerformed() {
                updateInstallDirectory();
            }
        });
    }

    /*
     * Update the installDir with the value from the widget
     */
    private void updateInstallDirectory()
    {
        InstallController.setInstallDir(theSelectProductWidget.getPath());
    }

    @Override
    public void process()
    {
        // The version is read each time the stage is entered, not when the panel is built.
        theInstallLabel.setText("The installer will create the folder Diffusion"
                + InstallController.getDiffusionVersion()
                );
    }

    /**
     * A cleared field (empty text) fails this check; whether the path exists is not tested here.
     */
    @Override
    public boolean valid()
    {
        // just making sure at least some entry...
        if (theSelectProductWidget.isEmpty())
        {
            return false;
        }
        return true;
    }
}
