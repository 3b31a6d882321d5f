package com.dortaria.diffusion.licence;

import java.util.Properties;

import javax0.license3j.License;

/**
 * javax0.license3j.License extension providing a getProperties method that hides signature fields
 *
 */
public final class License3JImpl extends License {

    public License3JImpl() {
        super();
    }

    /**
     * @param lic
     * The license to copy
     */
    public License3JImpl(License lic) {
        super(lic);
    }

    /**
     * Returns the licence features as properties, hiding the
     * signature fields
     */
    public final Properties getProperties() {
        final Properties p = new Properties();
        getFeatures().values().forEach(f -> p.setProperty(f.name(), f.valueString()));
        // Removal is by exact, case-sensitive name, so a signature feature spelled with other
        // casing stays in the result.
        p.remove("licenseSignature");
        p.remove("signatureDigest");
        return p;
    }

}
