package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.xmlproperties.twitter.Twitter;

public class XmlTwitter extends XmlBaseProperties {

    /**
     * The singleton instance
     */
    private static volatile XmlTwitter instance;

    /**
     * Double-checked locking pattern for initializing the singleton.
     *
     * @return The singleton.
     */
    private static XmlTwitter getInstance() {
        // Created lazily on first use. The repeated null check inside the lock stops two racing
        // threads from each creating an instance.
        if (instance == null) {
            synchronized (XmlTwitter.class) {
                if (instance == null) {
                    instance = new XmlTwitter();
                }
            }
        }
        return instance;
    }

    /**
     * Construction is protected as the singleton is initialized through the
     * getInstance method
     */
    protected XmlTwitter() {
    }

    /**
     * @return name of the properties file to load
     */
    @Override
    public String getPropertiesFileName() {
        return "Twitter.xml";
    }

    /**
     * @return package name for the JAXB generated property classes
     */
    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.twitter";
    }

    /**
     * @return name of the XSD file for this property file
     */
    @Override
    public String getXSDName() {
        return "Twitter.xsd";
    }

    /**
     * @return The properties name.
     */
    @Override
    public String getPropertiesName() {
        return "Twitter";
    }

    /**
     * Returns the Twitter definition.
     *
     * @return the Twitter definition
     */
    public static Twitter getTwitter() {
        // Assumes the root element of Twitter.xml binds to Twitter; any other root type throws a
        // ClassCastException.
        return (Twitter) getInstance().getProperties();
    }
}
