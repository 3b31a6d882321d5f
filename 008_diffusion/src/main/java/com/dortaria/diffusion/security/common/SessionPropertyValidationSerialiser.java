/*
 * Encodes a session property validation as one type byte, 0x00 for REGEX and 0x01 for VALUES,
 * followed by either a set of strings or a single regular-expression string. readUnchecked reads
 * the byte first and uses it to pick which payload to read and which implementation to build.
 * write casts the value to SessionPropertyValidationImpl to get its type, so it can only write
 * instances of that class.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation.MatchesSessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation.ValuesSessionPropertyValidation;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionPropertyValidationImpl}.
 */
@CommandSerialiser(
    spec = "session-property-validation",
    valueType = SessionPropertyValidation.class
)
@Immutable
public final class SessionPropertyValidationSerialiser
        extends AbstractSerialiser<SessionPropertyValidation> {

    /**
     * Two-entry bijection; any other byte decodes according to EnumConverter's own handling.
     */
    private static final EnumConverter<SessionPropertyValidationImpl.Type> TYPE_CONVERTER =
            new EnumConverter.Builder<>(SessionPropertyValidationImpl.Type.class)
                .bimap((byte) 0x00, SessionPropertyValidationImpl.Type.REGEX)
                .bimap((byte) 0x01, SessionPropertyValidationImpl.Type.VALUES)
                .build();

    @Override
    protected SessionPropertyValidation readUnchecked(InputStream in) throws IOException {
        // The type byte precedes the payload and decides how the rest of the stream is read.
        final SessionPropertyValidationImpl.Type type =
                TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));

        // Every type other than VALUES is read as a single regex string; with two types that case
        // is REGEX.
        if (type == SessionPropertyValidationImpl.Type.VALUES) {
            final Set<String> values = ImmutableSet.from(EncodedDataCodec.readStrings(in));
            return new ValuesSessionPropertyValidationImpl(values);
        }
        else {
            final String regex = EncodedDataCodec.readString(in);
            return new MatchesSessionPropertyValidationImpl(regex);
        }
    }

    @Override
    public void write(OutputStream out, SessionPropertyValidation value) throws IOException {
        // Precondition: the value must be a SessionPropertyValidationImpl, otherwise the cast
        // throws ClassCastException.
        final SessionPropertyValidationImpl.Type type =
                ((SessionPropertyValidationImpl) value).getType();

        EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(type));
        // Mirrors readUnchecked: VALUES writes a string set, the other type writes one string.
        if (type == SessionPropertyValidationImpl.Type.VALUES) {
            final ValuesSessionPropertyValidation valuesValidation =
                    (ValuesSessionPropertyValidation) value;
            // The VALUES type is taken to mean the value also implements
            // ValuesSessionPropertyValidation, which this cast needs.
            EncodedDataCodec.writeStrings(out, valuesValidation.getValues());
        }
        else {
            final MatchesSessionPropertyValidation matchesValidation =
                    (MatchesSessionPropertyValidation) value;
            // The non-VALUES type is taken to mean the value implements
            // MatchesSessionPropertyValidation, which this cast needs.
            EncodedDataCodec.writeString(out, matchesValidation.getRegex());
        }
    }
}
