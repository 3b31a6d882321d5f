package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

import java.io.File;

/**
 * Properties extracted from the Aliases.xml file.
 *
 */
class XmlAliasesProperties extends XmlBaseProperties {

    /**
     * Constructor.
     * @param propertiesFile The file to load properties from.
     */
    XmlAliasesProperties(File propertiesFile) {
        // The caller names the file to read. loadAliases passes the one it was given.
        super(propertiesFile, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesFileName() {
        return "Aliases.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJAXBPackageName() {
        // This must name the package that holds Aliases, because XmlConfigLoader.loadAliases casts
        // the loaded root to that class.
        return "com.dortaria.diffusion.xmlproperties.aliases";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXSDName() {
        return "Aliases.xsd";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesName() {
        return "Aliases";
    }
}
