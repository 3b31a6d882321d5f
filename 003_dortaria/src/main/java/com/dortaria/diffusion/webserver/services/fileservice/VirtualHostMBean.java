package com.dortaria.diffusion.webserver.services.fileservice;

import com.dortaria.diffusion.api.webserver.HTTPVirtualHost;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;

/**
 * Interface that describes those attributes of an HTTP Virtual Host that are
 * reported in JMX.
 *
 *
 */
@Description("HTTP Virtual Host management interface")
@DocumentedMBean
public interface VirtualHostMBean extends HTTPVirtualHost {

    /**
     * Returns the cache size in bytes.
     *
     * @return the cache size in bytes.
     */
    @Description("the cache size in bytes")
    int getCacheSizeBytes();

    /**
     * Returns the number of entries in the cache.
     *
     * @return the number of entries in the cache.
     */
    @Description("the number of entries in the cache")
    int getCacheSizeEntries();

    /**
     * Clears the cache.
     */
    @Impact(1)
    @Description("clear the cache of all entries")
    void clearCache();

}
