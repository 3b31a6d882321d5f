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
 * Serialise unsubscription notifications in PROTOCOL_4 format.
 */
@CommandSerialiser(
        spec = "unsubscription-notification",
        valueType = UnsubscriptionNotification.class
)
public final class Protocol4UnsubscriptionNotificationSerialiser
        extends AbstractSerialiser<UnsubscriptionNotification> {
    /**
     * bimap works in both directions. Byte 3 decodes as CONTROL but is never written.
     * AUTHORIZATION is written as 1, which reads back as CONTROL, so it does not survive a round
     * trip in this format. STREAM_CHANGE, SUBSCRIPTION_REFRESH and the later reasons have no byte
     * here.
     */
    private static final EnumConverter<Topics.UnsubscribeReason> REASON_CONVERTER =
            new EnumConverter.Builder<>(Topics.UnsubscribeReason.class)
                    .bimap(0, Topics.UnsubscribeReason.REQUESTED)
                    .bimap(1, Topics.UnsubscribeReason.CONTROL)
                    .bimap(2, Topics.UnsubscribeReason.REMOVAL)
                    .map(3, Topics.UnsubscribeReason.CONTROL)
                    .map(Topics.UnsubscribeReason.AUTHORIZATION, 1)
                    .unmapped(Topics.UnsubscribeReason.STREAM_CHANGE)
                    .unmapped(Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH)
                    .unmapped(Topics.UnsubscribeReason.BACK_PRESSURE)
                    .unmapped(Topics.UnsubscribeReason.BRANCH_MAPPINGS)
                    .unmapped(Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON)
                    .build();

    /**
     * Constructor.
     */
    public Protocol4UnsubscriptionNotificationSerialiser() {
        super(UnsubscriptionNotification.class);
    }

    @Override
    public void write(OutputStream out, UnsubscriptionNotification request) throws IOException {
        // Layout is a 32-bit topic id and then one reason byte, the same layout as the
        // unsubscription-notification2 serialiser.
        EncodedDataCodec.writeInt32(out, request.getTopicId());
        EncodedDataCodec.writeByte(out, REASON_CONVERTER.toByte(request.getReason()));
    }

    @Override
    protected UnsubscriptionNotification readUnchecked(InputStream in) throws IOException {
        return new UnsubscriptionNotification(
                EncodedDataCodec.readInt32(in),
                REASON_CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }
}
