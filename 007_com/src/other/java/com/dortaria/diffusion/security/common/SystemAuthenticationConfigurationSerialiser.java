/*
 * Writes and reads a system authentication configuration as three parts in a fixed order: the list
 * of system principals, each encoded by the injected principal serialiser, then one byte for the
 * anonymous connection action, then the set of roles given to anonymous sessions. Reading mirrors
 * writing step by step and wraps the roles in an immutable set before building the configuration.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SystemAuthenticationConfiguration}.
 *
 */
@Immutable
@CommandSerialiser(spec = "system-authentication-configuration",
                   valueType = SystemAuthenticationConfiguration.class)
public final class SystemAuthenticationConfigurationSerialiser extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    /**
     * Maps each anonymous connection action to an explicit byte code and back, so the value on the
     * wire comes from this table; for example DENY is written as 1, and a byte of 1 read back
     * becomes DENY.
     */
    private static final EnumConverter<AnonymousConnectionAction> ACTION_CONVERTER =
        new EnumConverter.Builder<>(AnonymousConnectionAction.class)
        .bimap(0, AnonymousConnectionAction.ALLOW)
        .bimap(1, AnonymousConnectionAction.DENY)
        .bimap(2, AnonymousConnectionAction.ABSTAIN)
        .build();

    /**
     * Used by both writeCollection and readList, so each principal is encoded and decoded in the
     * same way in both directions.
     */
    private final SystemPrincipalSerialiser principalSerialiser;

    /**
     * Constructor.
     *
     * @param principalSerialiser the serialiser for system principals
     */
    public SystemAuthenticationConfigurationSerialiser(
            SystemPrincipalSerialiser principalSerialiser) {
        this.principalSerialiser = principalSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        SystemAuthenticationConfiguration value) throws IOException {

        writeCollection(out, principalSerialiser, value.getPrincipals());
        EncodedDataCodec.writeByte(out, ACTION_CONVERTER.toByte(value.getAnonymousAction()));
        writeStrings(out, value.getRolesForAnonymousSessions());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(
            InputStream in) throws IOException {
        List<SystemPrincipal> principals = readList(in, principalSerialiser);
        AnonymousConnectionAction action = ACTION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        // The roles are copied into an immutable set, so a role name repeated on the wire appears
        // only once in the configuration.
        Set<String> roles = ImmutableSet.from(readStrings(in));
        return new SystemAuthenticationConfigurationImpl(principals, action, roles);
    }
}
