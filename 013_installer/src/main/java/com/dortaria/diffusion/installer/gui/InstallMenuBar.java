/*
 * White menu bar that gives the GUI its File and Help menus, turning user choices into
 * InstallerFileChosenEvent objects sent through InstallController. Two file choosers, both
 * single-selection and opening in the working directory, are built once and reused: one is
 * filtered for install jars, the other for license files. The bar also registers itself as an
 * InstallerEventListener so the controller can switch the install-file menu item on and off. A
 * chosen file that cannot be read is dropped without a message.
 */
package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.InstallProperties;
import com.dortaria.diffusion.installer.util.InstallFileView;
import com.dortaria.diffusion.installer.util.InstallJChooserFileFilter;
import com.dortaria.diffusion.installer.util.LicenseFileView;
import com.dortaria.diffusion.installer.util.LicenseJChooserFileFilter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class InstallMenuBar extends JMenuBar implements InstallerEventListener {

    private final JFileChooser theInstallFileChooser;
    private final JFileChooser theLicenseFileChooser;
    
    /**
     * Kept as a field because handleEvent toggles it; createFileMenu assigns it before the
     * constructor registers the listener.
     */
    private JMenuItem theLoadFileItem;
    
    private static final long serialVersionUID = 1L;
    
    public InstallMenuBar(final InstallProperties properties) {
	super();
	
	setBackground(Color.white);
	
	add(createFileMenu());
	add(createHelpMenu(properties));

	// Starting at "." opens the dialog in the JVM's working directory.
	theInstallFileChooser = new JFileChooser(new File("."));
	theInstallFileChooser.setMultiSelectionEnabled(false);
	theInstallFileChooser.addChoosableFileFilter(new InstallJChooserFileFilter());
	theInstallFileChooser.setDialogTitle("Select Diffusion Install File");
	theInstallFileChooser.setFileView(new InstallFileView());

	theLicenseFileChooser = new JFileChooser(new File("."));
	theLicenseFileChooser.setMultiSelectionEnabled(false);
	theLicenseFileChooser.addChoosableFileFilter(new LicenseJChooserFileFilter());
	theLicenseFileChooser.setDialogTitle("Select Diffusion Licence File");
	theLicenseFileChooser.setFileView(new LicenseFileView());

	// Registered last, after theLoadFileItem exists, so events delivered through the controller
	// never meet a null item.
	InstallController.addListener(this);
    }
	
    /////////////////////////////////////////////////////
    private JMenu createFileMenu() {
	// Create the File menu.
	final JMenu fileMenu = new JMenu("File");
	fileMenu.setBackground(Color.white);

	// Add the Load File menu item.
	theLoadFileItem = fileMenu.add("Load install file");
	theLoadFileItem.addActionListener(new ActionListener() {
	    public void actionPerformed(final ActionEvent e) {
		doLoadInstallFile();
	    }
	});

	// Add the Load License menu item.
	final JMenuItem licenseItem = fileMenu.add("Load licence file");
	licenseItem.addActionListener(new ActionListener() {
	    public void actionPerformed(final ActionEvent e) {
		doLoadLicenseFile();
	    }
	});

	fileMenu.addSeparator();
	
	// Add the Exit menu item.
	final JMenuItem exitItem = fileMenu.add("Exit");
	exitItem.addActionListener(new ActionListener() {
	    public void actionPerformed(final ActionEvent e) {
		// Exit ends the JVM with status 1, the same code the console path uses for failures.
		System.exit(1);
	    }
	});
	
	return fileMenu;
    }
	
   /////////////////////////////////////////////
   private JMenu createHelpMenu(final InstallProperties properties) {
       // Create the Help menu.
       final JMenu helpMenu = new JMenu("Help");
       helpMenu.setBackground(Color.white);

       final JMenuItem helpItem = helpMenu.add("About");
       helpItem.addActionListener(new ActionListener() {
	   public void actionPerformed(final ActionEvent e) {
	       // The dialog is modal, so setVisible blocks here until its close handler hides it;
	       // dispose then frees it, and each click builds a new one.
	       final InstallAboutDialog aboutDialog = new InstallAboutDialog(properties); 
	       aboutDialog.setVisible(true);
	       aboutDialog.dispose();
	   }
       });

       return helpMenu;
   }
	
   ///////////////////////////////////////////
   private void doCheckForUpdate() {
	
   }
	
   /////////////////////////////////////////////////////
   private void doLoadInstallFile() {
       // Cancel or an error leaves option unequal to APPROVE_OPTION, so nothing is sent.
       int option = theInstallFileChooser.showOpenDialog(InstallController.getFrame());
       if (option == JFileChooser.APPROVE_OPTION) {
	   if (theInstallFileChooser.getSelectedFile().canRead()) {
	       // Action 1 marks an install file choice; the license path sends 2.
	       final InstallerFileChosenEvent fileChosenEvent = new InstallerFileChosenEvent(this, 1, theInstallFileChooser.getSelectedFile());
	       InstallController.processEvent(fileChosenEvent);
	   }
       } 
   }
	
   ///////////////////////////////////////////////////////
   private void doLoadLicenseFile() {
       int option = theLicenseFileChooser.showOpenDialog(InstallController.getFrame());
       if (option == JFileChooser.APPROVE_OPTION) {
	   if (theLicenseFileChooser.getSelectedFile().canRead()) {
	       final InstallerFileChosenEvent fileChosenEvent = new InstallerFileChosenEvent(this, 2, theLicenseFileChooser.getSelectedFile());
	       InstallController.processEvent(fileChosenEvent);
	       // The license file is also stored on the controller directly, after the event has been
	       // processed.
	       InstallController.setLicenseFile(theLicenseFileChooser.getSelectedFile());
	   }
       }
	
   }
   
   //////////////////////////////////////////////////////
   public void handleEvent(final InstallerEvent ev) {
       // Action 3 enables the install-file item and 4 disables it; any other action, including 1
       // and 2 sent by this bar, is ignored.
       switch (ev.getAction()) {
       case 3:
	   theLoadFileItem.setEnabled(true);
	   break;
       case 4:
	   theLoadFileItem.setEnabled(false);
	   break;
       default:
       }
   }

}
