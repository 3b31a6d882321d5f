/*
 * Describes the subscription validation policy file to XmlBaseProperties, reading it from an
 * explicit path and marking it optional.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

import java.io.File;

/**
 * XmlSubscriptionValidationPolicyProperties loads the SubscriptionValidationPolicy.xml properties file.
 */
final class XmlSubscriptionValidationPolicyProperties extends XmlBaseProperties {

    XmlSubscriptionValidationPolicyProperties(File policyFile) {
        // The file path is supplied by the caller instead of being found by name;
        // XmlSubscriptionPolicyLoader builds it from its fileName and baseDir.
        super(policyFile, false);
    }

    @Override
    public boolean isRequired() {
        // Returns false, so the base class is told this policy file is optional.
        return false;
    }

    @Override
    public String getPropertiesFileName() {
        return "SubscriptionValidationPolicy.xml";
    }

    @Override
    public String getJAXBPackageName() {
        // XmlSubscriptionPolicyLoader casts the parsed root to SubscriptionValidationPolicies, so
        // that class must be in this package.
        return "com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy";
    }

    @Override
    public String getXSDName() {
        return "SubscriptionValidationPolicy.xsd";
    }

    @Override
    public String getPropertiesName() {
        return "SubscriptionValidationPolicy";
    }
}
