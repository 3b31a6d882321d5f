/*
 * Describes WebServer.xml, its XSD and the JAXB package that XmlBaseProperties uses to parse web
 * server configuration.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * XmlWebServerProperties loads the WebServer.xml properties file.
 */
class XmlWebServerProperties extends XmlBaseProperties {

    @Override
    public String getJAXBPackageName() {
        // XmlWebServerConfigLoader casts the parsed root to WebServers, so that class must be in
        // this package.
        return "com.dortaria.diffusion.xmlproperties.webserver";
    }

    @Override
    public String getPropertiesFileName() {
        return "WebServer.xml";
    }

    @Override
    public String getPropertiesName() {
        return "WebServer";
    }

    @Override
    public String getXSDName() {
        return "WebServer.xsd";
    }

}
