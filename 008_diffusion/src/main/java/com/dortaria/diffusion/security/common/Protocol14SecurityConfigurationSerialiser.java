package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityControl.SecurityConfiguration} for protocol
 * 14: roles in the protocol 14 format, without isolated paths.
 */
@Immutable
@CommandSerialiser(spec = "protocol14-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol14SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser {

    /**
     * Constructor.
     */
    public Protocol14SecurityConfigurationSerialiser() {
        super(RoleSerialiser.createProtocol14RoleSerialiser());
    }
}
