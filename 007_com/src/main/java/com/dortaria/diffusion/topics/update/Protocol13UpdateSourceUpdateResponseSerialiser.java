/*
 * Encodes an UpdateResult as a single byte taken from the code table in CONVERTER, and decodes a
 * byte back to a result through the same table. The table is package-visible and is also used by
 * the protocol 13 update topic response serialiser, so changing a code here changes both wire
 * formats.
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
 * The update source update response serialiser for protocol version 13.
 */
@CommandSerialiser(
    spec = "protocol13-update-source-update-response",
    valueType = UpdateResult.class)
public class Protocol13UpdateSourceUpdateResponseSerialiser
    extends AbstractSerialiser<UpdateResult> {
    /**
     * Unlike the protocol 12 table, INCOMPATIBLE_STATE has its own two-way code 10, so each result
     * given a code here reads back as itself; for example INCOMPATIBLE_STATE goes out as 10 and
     * returns as INCOMPATIBLE_STATE. Codes 5 and 6 are not assigned, and UNSATISFIED_CONSTRAINT
     * and INVALID_UPDATE_STREAM are given no code.
     */
    static final EnumConverter<UpdateResult> CONVERTER = new EnumConverter.Builder<>(UpdateResult.class)
        .bimap(0, SUCCESS)
        .bimap(1, INCOMPATIBLE_UPDATE)
        .bimap(2, UPDATE_FAILED)
        .bimap(3, INVALID_UPDATER)
        .bimap(4, MISSING_TOPIC)
        .bimap(7, EXCLUSIVE_UPDATER_CONFLICT)
        .bimap(8, DELTA_WITHOUT_VALUE)
        .bimap(9, CLUSTER_REPARTITION)
        .bimap(10, INCOMPATIBLE_STATE)
        .unmapped(UNSATISFIED_CONSTRAINT)
        .unmapped(INVALID_UPDATE_STREAM)
        .build();

    @Override
    public void write(OutputStream out, UpdateResult res) throws IOException {
        // Exactly one byte per result, with no flag or length prefix, matching the single byte
        // readUnchecked consumes.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(res));
    }

    @Override
    protected UpdateResult readUnchecked(InputStream in) throws IOException {
        // Reads one byte and maps it through the same table, so write and read stay symmetric for
        // every bimapped result.
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
