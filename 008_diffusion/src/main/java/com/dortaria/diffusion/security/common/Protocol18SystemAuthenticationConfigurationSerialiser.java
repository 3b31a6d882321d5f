/*
 * Extends the protocol 17 configuration layout with a trailing map of trusted client-proposed
 * session properties. write emits the principals (through the protocol 17 principal serialiser),
 * the anonymous action byte, the anonymous-session roles, and then the map. The map's keys are
 * strings, and its values go through the SessionPropertyValidationSerialiser. readUnchecked reads
 * the four sections in the same order and passes them all to
 * SystemAuthenticationConfigurationImpl. Both collaborating serialisers are injected through the
 * constructor and held in final fields.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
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
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link SystemAuthenticationConfiguration} for protocol 18.
 */
@Immutable
@CommandSerialiser(spec = "protocol18-system-authentication-configuration", valueType = SystemAuthenticationConfiguration.class)
public final class Protocol18SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    /**
     * Same byte mapping as the other configuration serialisers: 0 is ALLOW, 1 is DENY and 2 is
     * ABSTAIN. For example, ABSTAIN is written as byte 2.
     */
    private static final EnumConverter<AnonymousConnectionAction> ACTION_CONVERTER =
        new EnumConverter.Builder<>(AnonymousConnectionAction.class)
        .bimap(0, AnonymousConnectionAction.ALLOW)
        .bimap(1, AnonymousConnectionAction.DENY)
        .bimap(2, AnonymousConnectionAction.ABSTAIN)
        .build();

    /**
     * Principals use the protocol 17 principal layout, so each one carries its optional locking
     * principal flag and name.
     */
    private final Protocol17SystemPrincipalSerialiser principalSerialiser;
    /**
     * Encodes each value of the session property map; the keys use the plain string encoding
     * instead.
     */
    private final SessionPropertyValidationSerialiser propertyValidationSerialiser;

    /**
     * Constructor.
     *
     * @param principalSerialiser the protocol17-system-principal serialiser
     * @param propertyValidationSerialiser the session-property-validation serialiser
     */
    public Protocol18SystemAuthenticationConfigurationSerialiser(
        Protocol17SystemPrincipalSerialiser principalSerialiser,
        SessionPropertyValidationSerialiser propertyValidationSerialiser) {

        this.principalSerialiser = principalSerialiser;
        this.propertyValidationSerialiser = propertyValidationSerialiser;
    }

    @Override
    public void write(OutputStream out, SystemAuthenticationConfiguration value) throws IOException {
        EncodedDataCodec.writeCollection(out, principalSerialiser, value.getPrincipals());
        EncodedDataCodec.writeByte(out, ACTION_CONVERTER.toByte(value.getAnonymousAction()));
        EncodedDataCodec.writeStrings(out, value.getRolesForAnonymousSessions());
        // Appended after the three fields shared with the protocol 17 layout. Keys are encoded
        // with writeString and values with the validation serialiser.
        EncodedDataCodec.writeMap(
            out,
            EncodedDataCodec::writeString,
            propertyValidationSerialiser,
            value.getTrustedClientProposedProperties());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(InputStream in) throws IOException {
        final List<SystemPrincipal> principals =
            EncodedDataCodec.readList(in, principalSerialiser);
        final AnonymousConnectionAction action =
            ACTION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final Set<String> roles =
            ImmutableSet.from(EncodedDataCodec.readStrings(in));
        // Read last, matching its position in write. The key reader and value serialiser mirror
        // the ones passed to writeMap, so the key and value formats stay paired.
        final Map<String, SessionPropertyValidation> properties =
            EncodedDataCodec.readMap(
                in,
                EncodedDataCodec::readString,
                propertyValidationSerialiser);

        // Uses the four-argument constructor; the protocol 17 and protocol 4 serialisers build the
        // configuration without a property map.
        return new SystemAuthenticationConfigurationImpl(principals, action, roles, properties);
    }
}
