/*
 * Describes a connection validation policy file given as a File. XmlConnectionPolicyLoader reads
 * it and casts its content to ConnectionValidationPolicies, passing false as the second argument
 * to the base constructor.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

import java.io.File;

/**
 * Properties extracted from the ConnectionValidationPolicy.xml file.
 *
 */
final class XmlConnectionValidationPolicyProperties extends XmlBaseProperties {

    /**
     * Constructor.
     * @param policyFile The file to load properties from.
     */
    XmlConnectionValidationPolicyProperties(File policyFile) {
        super(policyFile, false);
    }

    @Override
    public boolean isRequired() {
        // The file is declared not required, and the loader matches this by treating a null
        // getProperties() result as "no policies" rather than as an error.
        return false;
    }

    @Override
    public String getPropertiesFileName() {
        return "ConnectionValidationPolicy.xml";
    }

    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy";
    }

    @Override
    public String getXSDName() {
        return "ConnectionValidationPolicy.xsd";
    }

    @Override
    public String getPropertiesName() {
        return "ConnectionValidationPolicy";
    }
}
