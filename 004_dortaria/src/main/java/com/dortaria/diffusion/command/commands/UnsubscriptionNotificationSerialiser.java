/*
 * Encodes an UnsubscriptionNotification as its topic id, written with writeInt32, followed by one
 * reason byte, and decodes the same layout back into a new notification, under the spec
 * "unsubscription-notification2". The reason mapping sits in one static converter that all
 * instances share.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialise unsubscription notifications.
 */
@CommandSerialiser(
        spec = "unsubscription-notification2",
        valueType = UnsubscriptionNotification.class
)
public final class UnsubscriptionNotificationSerialiser extends AbstractSerialiser<UnsubscriptionNotification> {
    /**
     * Unlike the PROTOCOL_4 format, all four reasons round-trip here, with AUTHORIZATION on its
     * own byte 3. The same byte 3 decodes as CONTROL in the other format. STREAM_CHANGE,
     * SUBSCRIPTION_REFRESH and the later reasons still have no byte.
     */
    private static final EnumConverter<Topics.UnsubscribeReason> REASON_CONVERTER =
            new EnumConverter.Builder<>(Topics.UnsubscribeReason.class)
                    .bimap(0, Topics.UnsubscribeReason.REQUESTED)
                    .bimap(1, Topics.UnsubscribeReason.CONTROL)
                    .bimap(2, Topics.UnsubscribeReason.REMOVAL)
                    .bimap(3, Topics.UnsubscribeReason.AUTHORIZATION)
                    .unmapped(Topics.UnsubscribeReason.STREAM_CHANGE)
                    .unmapped(Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH)
                    .unmapped(Topics.UnsubscribeReason.BACK_PRESSURE)
                    .unmapped(Topics.UnsubscribeReason.BRANCH_MAPPINGS)
                    .unmapped(Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON)
                    .build();

    /**
     * Constructor.
     */
    public UnsubscriptionNotificationSerialiser() {
        super(UnsubscriptionNotification.class);
    }

    /**
     * Both fields are taken straight from the notification, and nothing checks for null here, so a
     * null request fails on getTopicId.
     */
    @Override
    public void write(OutputStream out, UnsubscriptionNotification request) throws IOException {
        // The id comes first, and readUnchecked depends on that order.
        EncodedDataCodec.writeInt32(out, request.getTopicId());
        // Example: a REMOVAL reason writes byte 2, and a reader using this converter turns 2 back
        // into REMOVAL.
        EncodedDataCodec.writeByte(out, REASON_CONVERTER.toByte(request.getReason()));
    }

    @Override
    protected UnsubscriptionNotification readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so readInt32 consumes the id before
        // readByte takes the reason byte, mirroring write.
        return new UnsubscriptionNotification(
                EncodedDataCodec.readInt32(in),
                REASON_CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }
}
