/*
 * Encodes the outcome of a session fetch query as a one-byte tag followed by either the success
 * data or the error list, and decodes the same layout. Tag 0 is followed by the sessions, each
 * written through writeSessionInfo, and then the total selected count. Tag 1 is followed by the
 * error reports, handled by the injected ErrorReportSerialiser. The static readSessionInfo and
 * writeSessionInfo helpers each handle one session and use a presence byte so that a missing start
 * time comes back as null.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionFetchQueryResult} serialisers.
 * <table border="1">
 * <caption>Message layout</caption>
 * <thead><tr><th>Description</th><th>Type</th><th>Conditions</th>
 * <th>Notes</th></tr></thead>
 * <tbody><tr><td>Is Success</td><td>{@link Byte byte}</td><td></td>
 * <td></td></tr>
 * <tr><td>Sessions Count</td><td>{@link Integer int32}</td>
 * <td>When success</td><td></td></tr>
 * <tr><td>Has Start Time</td><td>{@link Byte byte}</td>
 * <td>When success</td><td></td></tr>
 * <tr><td>Start Time</td><td>{@link Long int64}</td>
 * <td>When success and has start time</td><td></td></tr>
 * <tr><td>Property Count</td><td>{@link Integer int32}</td>
 * <td>When success</td><td></td></tr>
 * <tr><td>Property Key</td><td>{@link String}</td>
 * <td>When success</td><td></td></tr>
 * <tr><td>Property Value</td><td>{@link String}</td>
 * <td>When success</td><td></td></tr>
 * <tr><td>&hellip;</td><td>&hellip;</td><td>&hellip;</td><td></td></tr>
 * <tr><td>&hellip;</td><td>&hellip;</td><td>&hellip;</td><td></td></tr>
 * <tr><td>Total Selected</td><td>{@link Integer int32}</td><td>When success</td><td></td></tr>
 * <tr><td>Errors Count</td><td>{@link Integer int32}</td><td>When error</td><td></td></tr>
 * <tr><td>Error</td><td>{@link ErrorReport}</td>
 * <td>When error</td><td></td></tr>
 * <tr><td>&hellip;</td><td>&hellip;</td><td>&hellip;</td><td></td></tr>
 * </tbody>
 * </table>
 *
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query-result",
    valueType = SessionFetchQueryResult.class)
public final class SessionFetchQueryResultSerialiser
        extends AbstractSerialiser<SessionFetchQueryResult> {
    /**
     * Used only on the error branch, for each ErrorReport; the success branch never touches it.
     */
    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser            serialiser for {@link ErrorReport}
     */
    public SessionFetchQueryResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionFetchQueryResult result) throws IOException {
        // A result is written as success only when it has no errors; a result with errors writes
        // only its errors, so any sessions it holds do not reach the stream.
        if (!result . hasErrors()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeCollection(out,
                SessionFetchQueryResultSerialiser::writeSessionInfo,
                result . sessions());
            // The total is written separately after the list, so the reader takes it as given
            // rather than counting the decoded sessions.
            EncodedDataCodec.writeInt32(out, result . totalSelected());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeCollection(out, theErrorReportSerialiser, result . errors());
        }
    }

    @Override
    protected SessionFetchQueryResult readUnchecked(InputStream in) throws IOException {
        // Only 0 selects the success branch; any other tag byte, such as 2, is read as the error
        // branch rather than rejected.
        byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            List<SessionFetchQueryResult.SessionInfo> sessions = EncodedDataCodec.readList(in,
                SessionFetchQueryResultSerialiser::readSessionInfo);
            int totalSelected = EncodedDataCodec.readInt32(in);
            // The two constructors distinguish the cases: this one builds a success result from
            // sessions and total, and the one below builds an error result.
            return new SessionFetchQueryResult(sessions, totalSelected);
        } else {
            List<ErrorReport> errors = EncodedDataCodec.readList(in,
                theErrorReportSerialiser);
            return new SessionFetchQueryResult(errors);
        }
    }

    private static SessionFetchQueryResult.SessionInfo readSessionInfo(InputStream in) throws IOException {
        // Presence byte for the start time: 0 means absent and yields null, and any other value
        // means an int64 follows.
        byte option = EncodedDataCodec.readByte(in);
        Long startTime;
        if (option == 0) {
            startTime = null;
        } else {
            startTime = EncodedDataCodec.readInt64(in);
        }
        // The property map always follows the optional start time, whichever branch was taken.
        Map<String, String> properties = EncodedDataCodec.readStringMap(in);
        return new SessionFetchQueryResult.SessionInfo(startTime, properties);
    }

    private static void writeSessionInfo(OutputStream out, SessionFetchQueryResult.SessionInfo sessionInfo)
            throws IOException {
        Long startTime = sessionInfo . getStartTime();
        // A null start time is written as the byte 0 with no int64. A start time of, say, 1000 is
        // written as the byte 1 followed by 1000, which matches what readSessionInfo expects.
        if (startTime == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt64(out, startTime);
        }
        EncodedDataCodec.writeStringMap(out, sessionInfo . getProperties());
    }
}
