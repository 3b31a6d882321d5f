package com.dortaria.diffusion.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Installer properties class that loads the initial properties from the installer.properties file in the resources
 * folder and also manages the querying of them.
 *
 */
public final class InstallProperties {

    /**
     * The name of the properties file.
     */
    public static final String PROPERTIES_NAME = "install";

    private static final String PRODUCT_NAME = "product.name";
    private static final String PRODUCT_MAJOR = "product.major";
    private static final String PRODUCT_MINOR = "product.minor";
    private static final String PRODUCT_BUILD = "product.build";
    
    private static final String INSTALL_PROPERTIES = 
            "com/dortaria/diffusion/installer/resources/installer.properties";

    private final Properties theProperties;

    /**
     * Constructor.
     */
    InstallProperties() {
        // A class-loader path, so it is relative to the classpath root and has no leading slash.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(INSTALL_PROPERTIES)) {
            theProperties = new Properties();
            theProperties.load(in);
        } catch (IOException | NullPointerException ex) {
            System.err.println("Unable to location internal property file");
            System.exit(1);
            // Never reached after exit, but it lets the compiler see that theProperties is
            // assigned on every path.
            throw new AssertionError("Not reached");
        }
    }

    /**
     * Get the product name
     * 
     * @return The product name.
     */
    public String getProductName() {
        // Null if the key is absent; the same holds for the other getters.
        return theProperties.getProperty(PRODUCT_NAME);
    }

    /**
     * Get the major release number.
     * 
     * @return The major release number.
     */
    public String getProductMajor() {
        return theProperties.getProperty(PRODUCT_MAJOR);
    }

    /**
     * Get the minor release number.
     * 
     * @return The minor release number.
     */
    public String getProductMinor() {
        return theProperties.getProperty(PRODUCT_MINOR);
    }
    
    /**
     * Get the build release number.
     * 
     * @return The build release number.
     */
    public String getProductBuild() {
        return theProperties.getProperty(PRODUCT_BUILD);
    }
    
    /**
     * Get the release string, which could be used as the version for code, for example.
     * 
     * @return The release string in the format major.minor.build.
     */
    public String getReleaseString() {
        // For example, major 5, minor 9 and build 2 give "5.9.2". A missing key appears as "null".
        return getProductMajor() + "." + getProductMinor() + "." + getProductBuild();
    }

}
