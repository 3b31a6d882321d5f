/*
 * Starts the publisher test tool: it builds the controller, main frame and About dialog. It can
 * then load a settings file named on the command line.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.base.gui.BaseAboutDialog;

public class ExternalPublisherApplication
{
	private static final String APPLICATION_NAME = "Diffusion External Publisher Tester";

	public ExternalPublisherApplication (String fileName)
	{
		ExternalPublisherController controller = new ExternalPublisherController (APPLICATION_NAME, SystemProperties.getProductVersion());
		new ExternalPublisherFrame (controller);
		new BaseAboutDialog (controller);
		// The load event is sent only after the frame exists, so whatever handles the load can act
		// on the built UI.
		if(fileName != null)
		{
			ExternalPublisherLoadEvent loadEvent = new ExternalPublisherLoadEvent(this, fileName);
			controller.processEvent(loadEvent);
		}
	}

	public static void main (String[] args)
	{
		// Only the first argument is used as the file name; any further arguments are ignored.
		if(args.length > 0)
		{
			new ExternalPublisherApplication(args[0]);
		}
		else
		{
			new ExternalPublisherApplication(null);
		}
	}
}
