/*
 * Encodes a SampleSnapshot as a fixed sequence: a 32-bit snapshot number, a 64-bit time, one byte
 * for the snapshot type, the string details map, then the long details map. readUnchecked reads
 * the same fields in the same order and passes them to the SampleSnapshot constructor, which
 * rebuilds its combined details map. The two maps are written separately, through package-private
 * getters, so string and long values stay apart on the wire even though getDetails merges them.
 */
package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SampleSnapshot}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol28-sample-snapshot",
    valueType = SampleSnapshot.class)
public final class SampleSnapshotSerialiser
    extends AbstractSerialiser<SampleSnapshot> {

    /**
     * Fixes the wire byte for each snapshot type: start-up 0, periodic 1, shutdown 2. Writer and
     * reader both go through this converter, so a periodic snapshot is written as 1 and a 1 is
     * read back as periodic.
     */
    private static final EnumConverter<SampleSnapshotType> CONVERTER = new EnumConverter.Builder<>(
        SampleSnapshotType.class)
            .bimap((byte) 0, SampleSnapshotType.SNAPSHOT_START_UP)
            .bimap((byte) 1, SampleSnapshotType.SNAPSHOT_PERIODIC)
            .bimap((byte) 2, SampleSnapshotType.SNAPSHOT_SHUTDOWN)
            .build();

    @Override
    public void write(OutputStream out, SampleSnapshot sampleSnapshot) throws IOException {
        EncodedDataCodec.writeInt32(out, sampleSnapshot.getSnapshotNumber());
        EncodedDataCodec.writeInt64(out, sampleSnapshot.getSnapshotTime());
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(sampleSnapshot.getSampleSnapshotType()));
        EncodedDataCodec.writeStringMap(out, sampleSnapshot.getStringDetails());
        // Keys are written with writeString and values with writeInt64, matching the readString
        // and readInt64 pair used when reading.
        EncodedDataCodec.writeMap(
            out,
            EncodedDataCodec::writeString,
            EncodedDataCodec::writeInt64,
            sampleSnapshot.getLongDetails());
    }

    @Override
    protected SampleSnapshot readUnchecked(InputStream in) throws IOException {
        final int snapshotNumber = EncodedDataCodec.readInt32(in);
        final long snapshotTime = EncodedDataCodec.readInt64(in);
        final SampleSnapshotType sampleSnapshotType = CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final Map<String, String> stringDetails = EncodedDataCodec.readStringMap(in);
        final Map<String, Long> longDetails = EncodedDataCodec.readMap(
            in,
            EncodedDataCodec::readString,
            EncodedDataCodec::readInt64);


        return new SampleSnapshot(
            snapshotNumber,
            snapshotTime,
            sampleSnapshotType,
            stringDetails,
            longDetails);
    }

}
