/*
 * Declares the operation that attaches a session properties listener, limited to a set of property
 * names, through a client control.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Set;

public interface SessionPropertiesRegistration {
    void register(
            final ClientControl clientControl, final Set<String> requiredProperties,
            final ClientControl.SessionPropertiesListener listener);
}
