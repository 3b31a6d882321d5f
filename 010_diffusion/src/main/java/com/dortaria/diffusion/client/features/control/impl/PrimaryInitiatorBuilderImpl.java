package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of primary initiator definitions.
 */
@NotThreadSafe
public final class PrimaryInitiatorBuilderImpl implements RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder {
}
