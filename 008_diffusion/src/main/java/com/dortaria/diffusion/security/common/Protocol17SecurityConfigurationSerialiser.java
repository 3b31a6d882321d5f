package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityControl.SecurityConfiguration} for protocol
 * 17: roles with their locking principals, without isolated paths.
 */
@Immutable
@CommandSerialiser(spec = "protocol17-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol17SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser {

    /**
     * Constructor.
     */
    public Protocol17SecurityConfigurationSerialiser() {
        super(RoleSerialiser.createProtocol17RoleSerialiser());
    }
}
