package com.dortaria.diffusion.webserver.services.fileservice;

import com.dortaria.diffusion.api.webserver.HTTPVirtualHost;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;

/**
 *
 * Management information on virtual hosts
 *
 */
@DocumentedMBean(
    type = "VirtualHost",
    objectNameFormat =
        "com.dortaria.diffusion:type=VirtualHost,name=\"name\",server=\"server_name\",webServer=\"web_server_name\"")
@Description("HTTP virtual host management interface")
public interface VirtualHostMXBean extends HTTPVirtualHost {

    /**
     * Clear the cache for the virtual file service.
     */
    @Description("Clear the cache of all entries")
    @Impact(1)
    void clearCache();

    /**
     * @return the cache size in bytes.
     */
    @Description("The cache size in bytes")
    int getCacheSizeBytes();

    /**
     * @return the number of entries in the cache
     */
    @Description("The number of entries in the cache")
    int getCacheSizeEntries();
}
