/*
 * Describes the connectors file. XmlConnectorsConfigLoader casts its content to Connectors, but
 * only after hasProperties() returns true. Like XmlConnectionTypes, it uses the no-argument base
 * constructor.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * Properties extracted from the Connectors.xml file.
 *
 */
final class XmlConnectorProperties extends XmlBaseProperties {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesFileName() {
        return "Connectors.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.connectors";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXSDName() {
        return "Connectors.xsd";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesName() {
        return "Connectors";
    }
}
