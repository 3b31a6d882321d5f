/*
 * Encodes a session fetch query field by field, writing a presence byte before each optional part
 * so that a default value costs one byte and reads back as the same default. The requested
 * property set, the from and to instants and the limit are optional. The filter, maximum result
 * size and start-time flag are always written. readUnchecked mirrors write step for step,
 * restoring null properties, the SessionFetchQuery default instants or Integer.MAX_VALUE when the
 * matching presence byte is 0. The class has no fields, so one instance can be shared.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionFetchQuery} serialisers.
 *
 * <table border="1">
 * <caption>Message layout</caption>
 * <thead><tr><th>Description</th><th>Type</th><th>Conditions</th>
 * <th>Notes</th></tr></thead>
 * <tbody>
 * <tr><td>Filter</td><td>{@link String}</td><td></td><td></td></tr>
 * <tr><td>Has Requested Properties</td><td>{@link Byte byte}</td>
 * <td></td><td></td></tr>
 * <tr><td>Property Count</td><td>{@link Integer int32}</td>
 * <td>When has requested properties</td><td></td></tr>
 * <tr><td>Property</td><td>{@link String}</td>
 * <td>When has requested properties</td><td></td></tr>
 * <tr><td>&hellip;</td><td>&hellip;</td><td>&hellip;</td><td></td></tr>
 * <tr><td>Has From</td><td>{@link Byte byte}</td>
 * <td></td><td></td></tr>
 * <tr><td>From</td><td>{@link Long int64}</td>
 * <td>When has from</td><td></td></tr>
 * <tr><td>Has To</td><td>{@link Byte byte}</td>
 * <td></td><td></td></tr>
 * <tr><td>To</td><td>{@link Long int64}</td>
 * <td>When has to</td><td></td></tr>
 * <tr><td>Has Limit</td><td>{@link Byte byte}</td>
 * <td></td><td></td></tr>
 * <tr><td>Limit</td><td>{@link Integer int32}</td>
 * <td>When has limit</td><td></td></tr>
 * <tr><td>Maximum Result Size</td><td>{@link Integer int32}</td>
 * <td></td><td></td></tr>
 * <tr><td>Requires Start Time</td><td>{@link Boolean}</td>
 * <td></td><td></td></tr>
 * </tbody>
 * </table>
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query",
        valueType = SessionFetchQuery.class)
public final class SessionFetchQuerySerialiser extends AbstractSerialiser<SessionFetchQuery> {

    @Override
    public void write(OutputStream out, SessionFetchQuery query) throws IOException {
        // The filter is always first and has no presence byte.
        EncodedDataCodec.writeString(out, query . getFilter());
        final Set<String> properties = query . getRequestedProperties();
        // A null property set is written as the byte 0 and reads back as null. It stays distinct
        // from an empty set, which is written as 1 followed by its strings.
        if (properties == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeStrings(out, properties);
        }
        final Instant from = query . getFrom();
        // The comparison uses equals on from, so getFrom must not return null. A from explicitly
        // set to DEFAULT_FROM is written as absent, and it still reads back equal.
        if (from . equals(SessionFetchQuery . DEFAULT_FROM)) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            // Only millisecond precision survives: toEpochMilli drops smaller parts and
            // ofEpochMilli cannot restore them, so an Instant at 1.5 ms reads back as 1 ms.
            EncodedDataCodec.writeInt64(out, from . toEpochMilli());
        }
        final Instant to = query . getTo();
        // Same scheme as from: to must not be null, and a value equal to DEFAULT_TO is written as
        // the byte 0 alone.
        if (to . equals(SessionFetchQuery . DEFAULT_TO)) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt64(out, to . toEpochMilli());
        }
        final int limit = query . getLimit();
        // Integer.MAX_VALUE stands for no limit; every other value, including 0 or a negative
        // number, is written explicitly after the byte 1.
        if (limit == Integer . MAX_VALUE) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt32(out, limit);
        }
        // The maximum result size and the start-time flag have no presence byte and always close
        // the message.
        EncodedDataCodec.writeInt32(out, query . getMaximumResultSize());
        EncodedDataCodec.writeBoolean(out, query . requiresStartTime());
    }

    @Override
    protected SessionFetchQuery readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // Each presence byte is compared only with 0, so any non-zero byte means the value
        // follows.
        final byte propertiesOption = EncodedDataCodec.readByte(in);
        Set<String> requestedProperties;
        if (propertiesOption == 0) {
            requestedProperties = null;
        } else {
            requestedProperties = ImmutableSet . from(EncodedDataCodec . readStrings(in));
        }
        final byte fromOption = EncodedDataCodec.readByte(in);
        Instant from;
        if (fromOption == 0) {
            from = SessionFetchQuery . DEFAULT_FROM;
        } else {
            from = Instant . ofEpochMilli(EncodedDataCodec . readInt64(in));
        }
        final byte toOption = EncodedDataCodec.readByte(in);
        Instant to;
        if (toOption == 0) {
            to = SessionFetchQuery . DEFAULT_TO;
        } else {
            to = Instant . ofEpochMilli(EncodedDataCodec . readInt64(in));
        }
        final byte limitOption = EncodedDataCodec.readByte(in);
        int limit;
        if (limitOption == 0) {
            // Restores the no-limit value that write encoded as the byte 0.
            limit = Integer . MAX_VALUE;
        } else {
            limit = EncodedDataCodec . readInt32(in);
        }
        final int maximumResultSize = EncodedDataCodec.readInt32(in);
        final boolean requiresStartTime = EncodedDataCodec.readBoolean(in);
        return new SessionFetchQuery(filter, requestedProperties, from, to, limit, maximumResultSize, requiresStartTime);
    }
}
