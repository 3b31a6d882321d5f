/*
 * Names the Statistics.xml file, its XSD and the JAXB package that XmlBaseProperties uses to parse
 * statistics configuration.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * XmlStatisticsProperties loads the Statistics.xml properties file.
 */
final class XmlStatisticsProperties extends XmlBaseProperties {

    @Override
    public String getPropertiesFileName() {
        return "Statistics.xml";
    }

    @Override
    public String getJAXBPackageName() {
        // XmlStatisticsConfigLoader casts the parsed root to Statistics, so that class must live
        // in this package.
        return "com.dortaria.diffusion.xmlproperties.statistics";
    }

    @Override
    public String getXSDName() {
        return "Statistics.xsd";
    }

    @Override
    public String getPropertiesName() {
        return "Statistics";
    }
}
