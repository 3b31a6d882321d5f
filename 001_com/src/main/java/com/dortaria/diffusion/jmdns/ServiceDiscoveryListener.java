package com.dortaria.diffusion.jmdns;

/**
 * The <code>ServiceDiscoveryListener</code> is an interface for receiving notice of additions and
 * removals.
 * 
 *
 */
public interface ServiceDiscoveryListener {

    /**
     * Invoked when a new Diffusion service is added.
     * 
     * @param aService The service added
     */
    public void serviceAdded(DiffusionService aService);

    /**
     * Invoked when a Diffusion service is removed.
     * 
     * @param aService The service removed.
     */
    public void serviceRemoved(DiffusionService aService);
}
