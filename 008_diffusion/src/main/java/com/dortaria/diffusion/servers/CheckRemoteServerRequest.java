package com.dortaria.diffusion.servers;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates a request to check the named remote server.
 *
 * @param remoteServerName The name of the remote server.
 * @param retry Whether the check should be retried.
 */
@Immutable
public record CheckRemoteServerRequest(String remoteServerName, boolean retry) {}
