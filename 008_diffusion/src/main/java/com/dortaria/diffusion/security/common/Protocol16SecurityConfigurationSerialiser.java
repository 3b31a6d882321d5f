package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityControl.SecurityConfiguration} for protocol
 * 16: roles in the protocol 16 format, without isolated paths.
 */
@Immutable
@CommandSerialiser(spec = "protocol16-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol16SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser {

    /**
     * Constructor.
     */
    public Protocol16SecurityConfigurationSerialiser() {
        super(RoleSerialiser.createProtocol16RoleSerialiser());
    }
}
