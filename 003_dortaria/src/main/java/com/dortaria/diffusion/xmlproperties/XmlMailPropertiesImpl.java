/*
 * Supplies the package, file, schema and properties names that XmlBaseProperties works from, and
 * returns its getProperties result cast to MailServers.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.xmlproperties.mail.MailServers;

/**
 * Instantiation of the XmlBaseProperties object for Mail properties
 */
final class XmlMailPropertiesImpl extends XmlBaseProperties {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJAXBPackageName() {
        // Names the package holding MailServers and its ObjectFactory.
        return "com.dortaria.diffusion.xmlproperties.mail";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesFileName() {
        return "Mail.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXSDName() {
        return "Mail.xsd";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertiesName() {
        return "Mail";
    }

    MailServers getMailServers() {
        // Throws ClassCastException if getProperties returns anything other than a MailServers or
        // null.
        return (MailServers) getProperties();
    }
}
