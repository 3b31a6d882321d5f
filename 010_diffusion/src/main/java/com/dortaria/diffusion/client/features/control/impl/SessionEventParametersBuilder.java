package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of session event listener parameters.
 */
@NotThreadSafe
public final class SessionEventParametersBuilder implements ClientControl.SessionEventParameters.Builder {
}
