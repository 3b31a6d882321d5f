package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * Persistent file store for RemoteServerDefinition.
 *
 */
public interface RemoteServerFileStore extends SerialisedObjectFileStore<RemoteServerDefinition> {

}
