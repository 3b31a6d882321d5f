package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

import java.io.File;

/**
 * XML properties of Publishers.xml, in the configuration directory or in a deployed package.
 */
final class XmlPublishersProperties extends XmlBaseProperties {

    /**
     * Constructor: for Publishers.xml in the configuration directory.
     */
    XmlPublishersProperties() {
    }

    /**
     * Constructor: for the given Publishers.xml file.
     *
     * @param file the file to read
     */
    XmlPublishersProperties(File file) {
        super(file, false);
    }

    @Override
    public String getPropertiesFileName() {
        return "Publishers.xml";
    }

    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.publishers";
    }

    @Override
    public String getXSDName() {
        return "Publishers.xsd";
    }

    @Override
    public String getPropertiesName() {
        return "Publishers";
    }
}
