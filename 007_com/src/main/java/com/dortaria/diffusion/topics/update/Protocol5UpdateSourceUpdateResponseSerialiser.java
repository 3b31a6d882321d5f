/*
 * Encodes an UpdateResult as a boolean error flag followed, only for errors, by a one-byte code
 * from CONVERTER; decoding reads the flag and either returns SUCCESS or decodes the code byte.
 * CONVERTER is also used, without the flag, by the protocol 5 update topic response serialiser, so
 * its codes govern both formats.
 */
package com.dortaria.diffusion.topics.update;

import static com.dortaria.diffusion.topics.update.UpdateResult.CLUSTER_REPARTITION;
import static com.dortaria.diffusion.topics.update.UpdateResult.DELTA_WITHOUT_VALUE;
import static com.dortaria.diffusion.topics.update.UpdateResult.EXCLUSIVE_UPDATER_CONFLICT;
import static com.dortaria.diffusion.topics.update.UpdateResult.INCOMPATIBLE_STATE;
import static com.dortaria.diffusion.topics.update.UpdateResult.INCOMPATIBLE_UPDATE;
import static com.dortaria.diffusion.topics.update.UpdateResult.INVALID_UPDATER;
import static com.dortaria.diffusion.topics.update.UpdateResult.INVALID_UPDATE_STREAM;
import static com.dortaria.diffusion.topics.update.UpdateResult.MISSING_TOPIC;
import static com.dortaria.diffusion.topics.update.UpdateResult.SUCCESS;
import static com.dortaria.diffusion.topics.update.UpdateResult.UNSATISFIED_CONSTRAINT;
import static com.dortaria.diffusion.topics.update.UpdateResult.UPDATE_FAILED;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The update source update response serialiser for protocol version 5.
 */
@CommandSerialiser(
    spec = "protocol5-update-source-update-response",
    valueType = UpdateResult.class)
public class Protocol5UpdateSourceUpdateResponseSerialiser
    extends AbstractSerialiser<UpdateResult> {

    // This serialiser encodes true or false, then the failure if there
    // is one. Explicit codes are used rather than the ordinal values of
    // the UpdateResult enum.

    static final EnumConverter<UpdateResult> CONVERTER = new EnumConverter.Builder<>(UpdateResult.class)
        .bimap(7, EXCLUSIVE_UPDATER_CONFLICT)
        .bimap(1, INCOMPATIBLE_UPDATE)
        .bimap(3, INVALID_UPDATER)
        .bimap(4, MISSING_TOPIC)
        .bimap(0, SUCCESS)
        .bimap(2, UPDATE_FAILED)
        .bimap(8, DELTA_WITHOUT_VALUE)
        .map(CLUSTER_REPARTITION, 1)
        .map(9, INCOMPATIBLE_UPDATE)
        .map(INCOMPATIBLE_STATE, 1)
        .map(10, INCOMPATIBLE_UPDATE)
        .unmapped(UNSATISFIED_CONSTRAINT)
        .unmapped(INVALID_UPDATE_STREAM)
        .build();

    @Override
    public void write(OutputStream out, UpdateResult res) throws IOException {
        // The flag comes from isError; when it is false nothing more is written, so the whole
        // message is the flag alone.
        EncodedDataCodec.writeBoolean(out, res.isError());
        if (res.isError()) {
            // The code byte is written only after a true flag. Given the builder argument order,
            // CLUSTER_REPARTITION and INCOMPATIBLE_STATE have no code of their own and are written
            // as 1, which reads back as INCOMPATIBLE_UPDATE; incoming 9 and 10 also read as
            // INCOMPATIBLE_UPDATE.
            EncodedDataCodec.writeByte(out, CONVERTER.toByte(res));
        }
    }

    @Override
    protected UpdateResult readUnchecked(InputStream in) throws IOException {
        // A true flag means exactly one code byte follows; a false flag means none does, so
        // reading stops after the flag.
        if (EncodedDataCodec.readBoolean(in)) {
            return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        }
        // Every false flag decodes to SUCCESS without consuming another byte.
        return SUCCESS;
    }
}
