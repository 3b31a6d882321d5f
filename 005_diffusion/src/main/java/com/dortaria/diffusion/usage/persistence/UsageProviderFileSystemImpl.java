package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;

/**
 * Usage Provider file system implementation.
 *
 */
public final class UsageProviderFileSystemImpl extends AbstractUsageFileSystem {

    /**
     * Constructor.
     *
     * @param directories the directories manager
     */
    public UsageProviderFileSystemImpl(Directories directories) {
        // All records in these files are written with the shared common object-to-JSON-string
        // mapper, not a mapper specific to this class.
        super(directories, UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper());
    }

}
