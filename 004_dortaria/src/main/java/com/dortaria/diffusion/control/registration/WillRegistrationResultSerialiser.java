/*
 * Encodes and decodes a WillRegistrationResult as exactly one byte. The nested converter maps each
 * result constant to a fixed byte, and write and readUnchecked both go through it. The whole
 * message is just that code, with no other fields.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for WillRegistrationResult message
 *
 */
@Immutable
@CommandSerialiser(spec = "will-registration-result", valueType = WillRegistrationResult.class)
public final class WillRegistrationResultSerialiser extends AbstractSerialiser<WillRegistrationResult> {
    
    /**
     * Created once and reused for both directions of conversion.
     */
    private final WillRegistrationResultConverter converter = new WillRegistrationResultConverter();
    
    /**
     * Constructor
     */
    public WillRegistrationResultSerialiser() {
        super(WillRegistrationResult.class);
    }

    @Override
    public void write(OutputStream out, WillRegistrationResult value) throws IOException {
        EncodedDataCodec.writeByte(out, converter.toByte(value));
    }

    @Override
    protected WillRegistrationResult readUnchecked(InputStream in) throws IOException {
        // The single byte written by write is turned back into a result through the same
        // converter.
        return converter.fromByte(EncodedDataCodec.readByte(in));
    }

    /**
     * Converts WillRegistrationResult enum to/from bytes
     */
    private static final class WillRegistrationResultConverter extends EnumConverter<WillRegistrationResult> {

        private WillRegistrationResultConverter() {
            super(
                WillRegistrationResult.class,
                new EnumConverter.ByteValues<WillRegistrationResult>() {
                    @Override
                    public byte value(WillRegistrationResult e) {
                        // Each byte code is set explicitly per constant and does not depend on the
                        // order the cases are listed: SUCCESS is 0,
                        // GROUP_CONFLICT_WITH_EXISTING_REGISTRATION is 1 and
                        // TOPIC_TREE_CONFLICT_WITH_EXISTING_REGISTRATION is 2. Reordering the
                        // cases changes nothing, but changing a returned number changes the
                        // encoding. A constant without a case raises IllegalArgumentException.
                        switch(e) {
                        case GROUP_CONFLICT_WITH_EXISTING_REGISTRATION:
                            return 1;
                        case SUCCESS:
                            return 0;
                        case TOPIC_TREE_CONFLICT_WITH_EXISTING_REGISTRATION:
                            return 2;
                        default:
                            throw new IllegalArgumentException();
                        }
                    }
                }
            );
        }
    };

}
