/*
 * Gives the shared XML loading code fixed names for the Server configuration: the file name, the
 * package of its bound classes, its schema file and the name used for it.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * Defines the details of the Server Type XML configuration file.
 */
final class XmlServerProperties extends XmlBaseProperties {

    @Override
    public String getPropertiesFileName() {
        return "Server.xml";
    }

    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.server";
    }

    @Override
    public String getXSDName() {
        return "Server.xsd";
    }

    @Override
    public String getPropertiesName() {
        return "Server";
    }

}
