/*
 * Encodes and decodes an unsubscription notification for protocol 5 peers as a 32-bit topic id
 * followed by one reason byte from the static REASON_CONVERTER. Only bytes 0 to 3 are defined
 * here. Unlike the other tables, this one is not one-to-one: byte 3 decodes to CONTROL. Every
 * reason from SUBSCRIPTION_REFRESH on is listed as unmapped.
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

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UnsubscriptionNotification} in the protocol 5
 * format: a 32-bit topic id and then one reason byte.
 */
@Immutable
@CommandSerialiser(
        spec = "protocol5-unsubscription-notification",
        valueType = UnsubscriptionNotification.class
)
public final class Protocol5UnsubscriptionNotificationSerialiser
        extends AbstractSerialiser<UnsubscriptionNotification> {

    /**
     * The same bytes as the protocol 4 format: AUTHORIZATION is sent as CONTROL.
     */
    private static final EnumConverter<Topics.UnsubscribeReason> REASON_CONVERTER =
            new EnumConverter.Builder<>(Topics.UnsubscribeReason.class)
                    .bimap(0, Topics.UnsubscribeReason.REQUESTED)
                    .bimap(1, Topics.UnsubscribeReason.CONTROL)
                    .bimap(2, Topics.UnsubscribeReason.REMOVAL)
                    .map(3, Topics.UnsubscribeReason.CONTROL)
                    .map(Topics.UnsubscribeReason.AUTHORIZATION, 1)
                    .unmapped(Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH)
                    .unmapped(Topics.UnsubscribeReason.STREAM_CHANGE)
                    .unmapped(Topics.UnsubscribeReason.BACK_PRESSURE)
                    .unmapped(Topics.UnsubscribeReason.BRANCH_MAPPINGS)
                    .unmapped(Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON)
                    .build();

    @Override
    public void write(OutputStream out, UnsubscriptionNotification request) throws IOException {
        // The id goes first, because readUnchecked reads it first.
        EncodedDataCodec.writeInt32(out, request.getTopicId());
        // Example: a notification with AUTHORIZATION is written as byte 1. readUnchecked turns
        // byte 1 back into CONTROL, so this reason does not survive a round trip in this format.
        EncodedDataCodec.writeByte(out, REASON_CONVERTER.toByte(request.getReason()));
    }

    @Override
    protected UnsubscriptionNotification readUnchecked(InputStream in) throws IOException {
        // A received byte 3 also decodes as CONTROL, so no decoded notification in this format
        // ever carries AUTHORIZATION.
        return new UnsubscriptionNotification(
                EncodedDataCodec.readInt32(in),
                REASON_CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
    }
}
