package com.dortaria.diffusion.configuration;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Interface that exposes the bootstrap configuration.
 */
public interface BootstrapConfig {

    /**
     * <p>
     * Returns the Diffusion home directory.
     * </p>
     * 
     * @return the absolute path to the Diffusion home directory.
     */
    Path getDiffusionHome();
    
    /**
     * <p>
     * Returns the configured Diffusion etc directory.
     * </p>
     * 
     * @return the absolute path to the Diffusion etc directory
     */
    Path getEtcDirectory();

    /**
     * <p>
     * Returns the configured Diffusion license file.
     * </p>
     * 
     * @return the absolute path to the Diffusion license file
     */
    Path getLicenseFile();

    /**
     * <p>
     * Returns the configured Diffusion ext directory.
     * </p>
     * 
     * @return the absolute path to the Diffusion ext directory
     */
    Path getExtDirectory();
    
    /**
     * Returns the configured public keystore.
     *
     * @return the absolute path to the keystore file
     */
    Path getPublicKeystore();

    /**
     * <p>
     * Gets the bootstrap properties.
     * </p>
     * 
     * @return the bootstrap properties
     */
    Properties getProperties();

}
