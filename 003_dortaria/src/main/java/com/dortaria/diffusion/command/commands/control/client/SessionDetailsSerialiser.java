/*
 * Writes session details as an outer presence byte followed, when present, by three field slots in
 * a fixed order: summary, location, connector name. Each slot is either a presence byte of 1
 * followed by the value from its serialiser or the string codec, or a lone 0 when that detail is
 * absent. Reading walks the same sequence through nextOption and rebuilds the details in an
 * EnumMap keyed by detail type.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.details.SessionDetails.DetailType;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serializer for {@link SessionDetails} instances.
 *
 * <p>
 * The details as a whole and each field are prefixed by a single byte marker.
 * A byte of 1 means present, and the value is read from the rest of the input
 * stream; a byte of 0 means missing. Any other marker value is rejected with
 * an {@link IOException}.
 */
@Immutable
public final class SessionDetailsSerialiser extends AbstractSerialiser<SessionDetails> {

    private final ClientSummarySerialiser theSummarySerialiser;

    private final ClientLocationSerialiser theLocationSerialiser;

    /**
     * Constructor.
     *
     * @param summarySerialiser
     *            the serialiser for the client summary.
     * @param locationSerialiser
     *            the serialiser for the client location.
     */
    public SessionDetailsSerialiser(ClientSummarySerialiser summarySerialiser, ClientLocationSerialiser locationSerialiser) {
        super(SessionDetails.class);
        this.theSummarySerialiser = summarySerialiser;
        this.theLocationSerialiser = locationSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionDetails sessionDetails) throws IOException {
        // Identity check: only the shared NONE instance is written as a single 0 byte; any other
        // instance, even one with no available details, writes 1 followed by three 0 slot bytes.
        if (sessionDetails == SessionDetailsImpl.NONE) {
            writeByte(out, (byte) 0);
        } else {
            writeByte(out, (byte) 1);
            // For example, details holding only a connector name produce the bytes 1, 0, 0, 1 and
            // then the encoded string.
            Set<DetailType> types = sessionDetails.availableDetails();

            if (types.contains(DetailType.SUMMARY)) {
                writeByte(out, (byte) 1);
                theSummarySerialiser.write(out, sessionDetails.getSummary());
            } else {
                writeByte(out, (byte) 0);
            }
            if (types.contains(DetailType.LOCATION)) {
                writeByte(out, (byte) 1);
                theLocationSerialiser.write(out, sessionDetails.getLocation());
            } else {
                writeByte(out, (byte) 0);
            }
            if (types.contains(DetailType.CONNECTOR_NAME)) {
                writeByte(out, (byte) 1);
                writeString(out, sessionDetails.getConnectorName());
            } else {
                writeByte(out, (byte) 0);
            }
        }
    }

    @Override
    protected SessionDetails readUnchecked(final InputStream in) throws IOException {
        // An outer 0 yields the shared NONE instance, so the identity comparison in a later write
        // still recognises it.
        if (!nextOption(in)) {
            return SessionDetailsImpl.NONE;
        }

        // The slots are read in the same order write emits them; if all three are 0 the result is
        // an empty SessionDetailsImpl rather than NONE.
        final EnumMap<DetailType, Object> details = new EnumMap<DetailType, Object>(DetailType.class);

        if (nextOption(in)) {
            details.put(DetailType.SUMMARY, theSummarySerialiser.read(in));
        }
        if (nextOption(in)) {
            details.put(DetailType.LOCATION, theLocationSerialiser.read(in));
        }
        if (nextOption(in)) {
            details.put(DetailType.CONNECTOR_NAME, readString(in));
        }

        return new SessionDetailsImpl(details);
    }

    /**
     * Reads one marker byte and maps 1 to true and 0 to false; any other value, such as 2, raises
     * an IOException so that a misaligned stream fails instead of being misread.
     */
    private static boolean nextOption(final InputStream in) throws IOException {
        final byte option = readByte(in);
        if (option == 1) {
            return true;
        } else if (option == 0) {
            return false;
        } else {
            throw new IOException("Invalid option byte " + option);
        }
    }
}
