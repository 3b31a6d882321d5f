/*
 * Describes the bundled connection-type definitions. XmlConfigLoader reads this file and casts its
 * content to ConnectionTypeList. It is the only properties class shown whose file name is a
 * package resource path rather than a bare file name.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * Properties extracted from the ConnectionTypes.xml file.
 *
 */
final class XmlConnectionTypes extends XmlBaseProperties {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesFileName() {
        return "com/dortaria/diffusion/xmlproperties/resources/ConnectionTypes.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.connectiontypes";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXSDName() {
        return "ConnectionTypes.xsd";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesName() {
        return "ConnectionTypes";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadWrite() {
        // Reported as not read-write.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrivate() {
        // Reported as private, unlike the other properties classes shown.
        return true;
    }
}
