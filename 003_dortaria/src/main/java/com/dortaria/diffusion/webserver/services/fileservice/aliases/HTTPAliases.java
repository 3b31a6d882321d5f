/*
 * Binds an aliases XML file to the base properties loader: the overrides supply the JAXB package,
 * schema and display names and mark the file optional, and getAliases reads the entries from the
 * loaded root.
 */
package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.aliases.Alias;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;

import java.io.File;
import java.util.List;

/**
 * HTTPAliases represents the JaXB Aliases.xsd.
 */
public class HTTPAliases extends XmlBaseProperties {

    protected HTTPAliases(File aliasFile) {
        super(aliasFile, false);
    }

    List<Alias> getAliases() {
        // Casts the loaded root to Aliases, so any other root type throws ClassCastException.
        return ((Aliases) getProperties()).getAlias();
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.aliases";
    }

    @Override
    public String getPropertiesFileName() {
        // Uses the name of the file given to the constructor rather than a fixed name.
        return getFile().getName();
    }

    @Override
    public String getPropertiesName() {
        return "Aliases";
    }

    @Override
    public String getXSDName() {
        return "Aliases.xsd";
    }

}
