package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.util.InstallUtils;

/**
 * Class to get the list of installables from the user.
 *
 */
public class InstallGetInstallables {

	/**
	 * Constructor.
	 * 
	 * @throws InstallException
	 *             if we have a problem getting the installables
	 */
	public InstallGetInstallables() throws InstallException {
		// The answers are stored in the shared Installables, not in this object.
		askForProducts();
	}

	/**
	 * Ask user for products to install.
	 * 
	 * @throws InstallException
	 *             if we have a problem getting the installables
	 */
	private void askForProducts() throws InstallException {
		if (InstallController.isTestInstall()) {
			System.out.println("Installing testing products");
			installTestProducts();
		} else {
			// Answering yes marks every installable required, including Deploy demos and both sets
			// of executables, which are off by default.
			if (!InstallUtils.askYesNoWithDefaultValue("Install All Products? (Y/N) ", "Y")) {
				askForIndividualProducts();
			} else {
				Installables installables = InstallController.getInstallables();
				for (Installable installable : installables.getInstallables()) {
					installable.setRequired(true);
				}
			}
		}
	}

	/**
	 * Ask individual questions about whether they want to install or not.
	 * 
	 * @throws InstallException
	 *             if this installation fails
	 */
	private void askForIndividualProducts() throws InstallException {
		Installables installables = InstallController.getInstallables();
		// Questions come in HashMap order, not the order in which Installables adds them.
		for (Installable installable : installables.getInstallables()) {
			installable.setRequired(InstallUtils
					.askYesNoWithDefaultValue("Install " + installable.getName() + "? (Y/N)", "Y"));
		}
	}

	/**
	 * Install the products used in testing, rather than asking the user.
	 */
	private void installTestProducts() {
		Installables installables = InstallController.getInstallables();
		for (Installable installable : installables.getInstallables()) {
			// A test install keeps only the entries flagged for testing: .Net clients, mobile
			// clients and both sets of executables.
			installable.setRequired(installable.isUsedInTest());
		}
	}

}
