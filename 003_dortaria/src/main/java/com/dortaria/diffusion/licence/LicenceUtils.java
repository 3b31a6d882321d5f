package com.dortaria.diffusion.licence;

/*
 * Utility licensing methods, used as call targets for removed methods.
 */
public final class LicenceUtils
{
    private LicenceUtils()
    {    
    }
    
	public static void stop()
	{
		System.err.println("Invalid license");
		// Exit status 1 ends the whole JVM, not only the caller.
		System.exit(1);
	}
}
