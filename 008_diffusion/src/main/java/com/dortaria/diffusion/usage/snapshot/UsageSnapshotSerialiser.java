/*
 * Encodes a protocol 28 usage snapshot as a fixed sequence of fields. These are the licence and
 * instance strings, a 64-bit start time, the server name, the usage type as one byte, the nested
 * sample snapshot and a version byte. Reading takes the fields in the same order and passes them
 * to the UsageSnapshot constructor.
 */
package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.usage.UsageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UsageSnapshot}.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol28-usage-snapshot",
    valueType = UsageSnapshot.class)
public final class UsageSnapshotSerialiser
    extends AbstractSerialiser<UsageSnapshot> {

    /**
     * Pairs each UsageType with the byte written for it: NONE is 0, USAGE_PROVIDER is 1 and
     * USAGE_COLLECTOR is 2. write uses toByte and readUnchecked uses fromByte over this same
     * table.
     */
    private static final EnumConverter<UsageType> CONVERTER = new EnumConverter.Builder<>(
        UsageType.class)
            .bimap((byte) 0, UsageType.NONE)
            .bimap((byte) 1, UsageType.USAGE_PROVIDER)
            .bimap((byte) 2, UsageType.USAGE_COLLECTOR)
            .build();

    private final SampleSnapshotSerialiser theSampleSnapshotSerialiser;

    /**
     * Constructor.
     *
     * @param sampleSnapshotSerialiser serialiser for the details
     */
    public UsageSnapshotSerialiser(SampleSnapshotSerialiser sampleSnapshotSerialiser) {
        theSampleSnapshotSerialiser = sampleSnapshotSerialiser;
    }

    @Override
    public void write(OutputStream out, UsageSnapshot usageSnapshot) throws IOException {
        EncodedDataCodec.writeString(out, usageSnapshot.getLicenceUuid());
        EncodedDataCodec.writeString(out, usageSnapshot.getInstanceIdentifier());
        EncodedDataCodec.writeInt64(out, usageSnapshot.getInstanceStartTime());
        EncodedDataCodec.writeString(out, usageSnapshot.getServerName());
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(usageSnapshot.getUsageType()));
        // The sample snapshot sits between the usage type and the version byte. Its serialiser
        // must read back exactly what it wrote, or the version would be read from the wrong place.
        theSampleSnapshotSerialiser.write(out, usageSnapshot.getSampleSnapshot());
        EncodedDataCodec.writeByte(out, usageSnapshot.getVersion());
    }

    @Override
    protected UsageSnapshot readUnchecked(InputStream in) throws IOException {
        final String licenceUuid = EncodedDataCodec.readString(in);
        final String instanceIdentifier = EncodedDataCodec.readString(in);
        final long instanceStartTime = EncodedDataCodec.readInt64(in);
        final String serverName = EncodedDataCodec.readString(in);
        final UsageType usageType = CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final SampleSnapshot sampleSnapshot = theSampleSnapshotSerialiser.read(in);
        // The version is the last field and is read only after the nested snapshot.
        final byte version = EncodedDataCodec.readByte(in);

        return new UsageSnapshot(
            licenceUuid,
            instanceIdentifier,
            instanceStartTime,
            serverName,
            usageType,
            sampleSnapshot,
            version);
    }
}
