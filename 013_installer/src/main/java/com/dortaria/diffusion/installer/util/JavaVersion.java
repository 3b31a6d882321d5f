package com.dortaria.diffusion.installer.util;

import java.util.Properties;

/** Check the Java version */
public class JavaVersion {
    /** Minimum required version of Java */
	public static final String JAVA_VERSION = "1.8";
	/** Message to display if the java version requirement is not satisfied */
    public static final String JAVA_VERSION_ERROR = "Incorrect Java version must be Java 8";

    private static final int MINIMUM_REQUIRED_JAVA_VERSION = 8;
    private String theVersion;
    private String theVendor;

    /** Constructor */
    public JavaVersion() {
        Properties p = System.getProperties();
        // The properties are read once, when the object is created.
        theVersion = p.getProperty("java.version");
        theVendor = p.getProperty("java.vendor");
    }

    /**
     * Ensure that a suitable version of java is in use
     * @return true if the version is OK
     */
    public boolean javaVersionCheck() {
    	// This takes the single character after "1." in the version string. For example, "1.8.0"
    	// gives 8, which passes, and "1.7.0" gives 7, which fails.
    	// "1.8.0_292" names its version second; "17.0.15" and later name it first.
    	final String[] parts = theVersion.split("[._+-]");
    	int minorVersion = Integer.parseInt(parts[0].equals("1") ? parts[1] : parts[0]);
        if(minorVersion >= MINIMUM_REQUIRED_JAVA_VERSION) {
            return true;
        }
        return false;
    }
    
    /**
     * Ensure that a suitable version of java is in use, print warning if no
     * @return true if the version is OK
     */
    public boolean headlessJavaVersionCheck() {
        if(javaVersionCheck()) {
       	    System.out.println("Java version OK.. " + theVersion);
       	    return true;
       	}
   	    System.out.println(JAVA_VERSION_ERROR);
   	    System.out.println("Installation failed");
   	    return false;
    }

    /**
     * Report the version of java in use
     * @return the version string
     */
    public String getVersion() {
        return theVersion;
    }

    /**
     * Report the vendor of Java in use
     * @return the vendor string
     */
    public String getVendor() {
        return theVendor;
    }
}
