package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

/**
 * The local file store policy of gateway clients (no cluster synchronisation).
 *
 */
public interface GatewayClientFileStore extends SerialisedObjectFileStore<GatewayClient> {
}
