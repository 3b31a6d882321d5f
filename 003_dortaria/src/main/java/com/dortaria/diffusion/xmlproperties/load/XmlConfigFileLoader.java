package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;

/**
 * Interface for all classes that load data from an XML file.
 *
 */
public interface XmlConfigFileLoader {

    /**
     * Perform the load operation.
     * @param server The server configuration to populate.
     * @param xmlProperties The properties loaded from an XML file.
     * @throws ConfigException If a problem occurs.
     */
    void load(ServerConfigImpl server, XmlBaseProperties xmlProperties) throws ConfigException;
}
