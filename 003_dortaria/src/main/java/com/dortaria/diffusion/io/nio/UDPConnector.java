package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConnectorConfig;

/**
 * <p>UDP connector.</p>
 **/
public class UDPConnector
    {
    
    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    
    /**
     * <p>Constructor for UDPConnector.</p>
     * 
     * @param aConnectorConfig
     * @throws DiffusionException
     */
    UDPConnector( final ConnectorConfig aConnectorConfig )
        throws DiffusionException
        {
        }
    
    }
