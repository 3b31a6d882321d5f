/*
 * Encodes SessionDetails as a run of option bytes, 1 for present and 0 for absent. A leading byte
 * says whether there is a session at all. It is followed by one byte per detail in the fixed order
 * summary, location, connector name, server name, each trailed by its value when present.
 * readUnchecked reads the same order back, so both methods must change together; summary and
 * location are encoded by the injected serialisers.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * SessionDetails serialiser.
 *
 *
 */
@Immutable
@CommandSerialiser(
    spec = "session-details", valueType = SessionDetails.class
)
public final class SessionDetailsSerialiser extends AbstractSerialiser<SessionDetails> {

    private final ClientSummarySerialiser theSummarySerialiser;
    private final ClientLocationSerialiser theLocationSerialiser;

    /**
     * Constructor.
     * @param summarySerialiser
     * @param locationSerialiser
     */
    public SessionDetailsSerialiser(
            ClientSummarySerialiser summarySerialiser,
            ClientLocationSerialiser locationSerialiser) {
        theSummarySerialiser = summarySerialiser;
        theLocationSerialiser = locationSerialiser;
    }
    @Override
    public void write(OutputStream out, SessionDetails sessionDetails) throws IOException {
        // Identity comparison: only the shared NO_SESSION gets a leading 0. EMPTY_DETAILS is
        // written as 1,0,0,0,0 and reads back as a SessionDetailsImpl with an empty map, not as
        // EMPTY_DETAILS.
        if (sessionDetails == SessionDetailsImpl.NO_SESSION) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            return;
        }

        EncodedDataCodec.writeByte(out, (byte) 1);

        final Set<SessionDetails.DetailType> types = sessionDetails.availableDetails();

        // Presence is decided by availableDetails, not by a null check on the value, so a type
        // stored with a null value is still written as present.
        if (types.contains(SessionDetails.DetailType.SUMMARY)) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            theSummarySerialiser.write(out, sessionDetails.getSummary());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }

        if (types.contains(SessionDetails.DetailType.LOCATION)) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            theLocationSerialiser.write(out, sessionDetails.getLocation());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }

        if (types.contains(SessionDetails.DetailType.CONNECTOR_NAME)) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, sessionDetails.getConnectorName());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }

        if (types.contains(SessionDetails.DetailType.SERVER_NAME)) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, sessionDetails.getServerName());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
    }

    @Override
    protected SessionDetails readUnchecked(InputStream in) throws IOException {
        // A leading 0 returns the shared NO_SESSION, so re-encoding it still matches the identity
        // check in write.
        if (!nextOption(in)) {
            return SessionDetailsImpl.NO_SESSION;
        }

        final EnumMap<SessionDetails.DetailType, Object> details = new EnumMap<>(SessionDetails.DetailType.class);
        if (nextOption(in)) {
            details.put(SessionDetails.DetailType.SUMMARY, theSummarySerialiser.read(in));
        }
        if (nextOption(in)) {
            details.put(SessionDetails.DetailType.LOCATION, theLocationSerialiser.read(in));
        }
        if (nextOption(in)) {
            details.put(SessionDetails.DetailType.CONNECTOR_NAME, EncodedDataCodec.readString(in));
        }
        if (nextOption(in)) {
            details.put(SessionDetails.DetailType.SERVER_NAME, EncodedDataCodec.readString(in));
        }

        // A new instance is returned even when no detail was present.
        return new SessionDetailsImpl(details);
    }

    /**
     * Any byte other than 0 or 1 raises IOException, so a corrupt or misaligned stream fails here
     * instead of being read as a presence flag.
     */
    private static boolean nextOption(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 1) {
            return true;
        } else if (option == 0) {
            return false;
        } else {
            throw new IOException("Invalid option byte " + option);
        }
    }
}
