package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityControl.SecurityConfiguration} for protocol
 * 22: roles in the protocol 22 format, followed by the isolated paths.
 */
@Immutable
@CommandSerialiser(spec = "protocol22-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol22SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser2 {

    /**
     * Constructor.
     */
    public Protocol22SecurityConfigurationSerialiser() {
        super(RoleSerialiser.createProtocol22RoleSerialiser());
    }
}
