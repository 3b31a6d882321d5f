/*
 * Writes credentials as a one-byte type code followed by an encoded byte array, and reads them
 * back into CredentialsImpl values. The read side must consume the fields in the same order that
 * the write side emits them.
 */
package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for Credentials messages.
 * 
 */
@Immutable
public final class CredentialsSerialiser extends AbstractSerialiser<Credentials> {

    private final ByteEnumConverter<Credentials.Type> credentialsTypeConverter =
        ByteEnumConverter.forClass(Credentials.Type.class);

    /**
     * Constructor
     */
    public CredentialsSerialiser() {
        super(Credentials.class);
    }

    @SuppressWarnings("boxing")
    @Override
    public void write(OutputStream out, Credentials value) throws IOException {

        EncodedDataCodec.writeByte(out, value.getType().getCode());

        EncodedDataCodec.writeByteArray(out, value.toBytes());
    }

    @Override
    public Credentials readUnchecked(InputStream in) throws IOException {

        // Maps the code written by getType().getCode() back to its Credentials.Type through the
        // enum converter, so each type needs a distinct code for the type to survive a round trip.
        final Credentials.Type type = credentialsTypeConverter.fromCode(EncodedDataCodec.readByte(in));
        final byte[] bytes = EncodedDataCodec.readByteArray(in);

        return new CredentialsImpl(type, bytes);
    }
}
