/*
 * Encodes a system authentication configuration as the list of principals, then one byte for the
 * anonymous connection action, then the roles for anonymous sessions. Each principal goes through
 * the Protocol17SystemPrincipalSerialiser, which includes the optional locking principal.
 * readUnchecked reads the same three fields in the same order and builds a
 * SystemAuthenticationConfigurationImpl from them. The layout is the same as the protocol 4
 * configuration serialiser apart from the principal serialiser it delegates to.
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
 * {@link Serialiser} for {@link SystemAuthenticationConfiguration} for protocol 17.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol17-system-authentication-configuration", valueType = SystemAuthenticationConfiguration.class)
public final class Protocol17SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    /**
     * Two-way mapping between the action and its wire byte: ALLOW is 0, DENY is 1 and ABSTAIN is
     * 2. For example, DENY is written as byte 1, and byte 1 reads back as DENY. Changing a number
     * changes the encoded format.
     */
    private static final EnumConverter<AnonymousConnectionAction> ACTION_CONVERTER =
        new EnumConverter.Builder<>(AnonymousConnectionAction.class)
        .bimap(0, AnonymousConnectionAction.ALLOW)
        .bimap(1, AnonymousConnectionAction.DENY)
        .bimap(2, AnonymousConnectionAction.ABSTAIN)
        .build();

    /**
     * Delegate for every element of the principal list, used by both writeCollection and readList
     * so the element format is symmetric.
     */
    private final Protocol17SystemPrincipalSerialiser principalSerialiser;

    /**
     * Constructor.
     *
     * @param principalSerialiser the protocol17-system-principal serialiser
     */
    public Protocol17SystemAuthenticationConfigurationSerialiser(
        Protocol17SystemPrincipalSerialiser principalSerialiser) {

        this.principalSerialiser = principalSerialiser;
    }

    @Override
    public void write(OutputStream out, SystemAuthenticationConfiguration value) throws IOException {
        EncodedDataCodec.writeCollection(out, principalSerialiser, value.getPrincipals());
        // The action byte sits between the principals and the roles, and readUnchecked depends on
        // that position.
        EncodedDataCodec.writeByte(out, ACTION_CONVERTER.toByte(value.getAnonymousAction()));
        EncodedDataCodec.writeStrings(out, value.getRolesForAnonymousSessions());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(InputStream in) throws IOException {
        final List<SystemPrincipal> principals =
            EncodedDataCodec.readList(in, principalSerialiser);
        // Read second because write puts the action byte second; for example, a byte of 2 yields
        // ABSTAIN.
        final AnonymousConnectionAction action =
            ACTION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final Set<String> roles =
            ImmutableSet.from(EncodedDataCodec.readStrings(in));

        return new SystemAuthenticationConfigurationImpl(principals, action, roles);
    }
}
