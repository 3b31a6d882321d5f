/*
 * Converts session data to and from a stream as three consecutive parts: the client info, the
 * assigned server's id as a string, and the scoped topic selections. Client info and selections go
 * through the serialisers given at construction. The read side must take the parts in the order
 * the write side puts them, because each read continues from where the previous one stopped.
 */
package com.dortaria.diffusion.hazelcast.serialisers;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.info.ClientInfoSerialiser;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelectionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SessionData} objects.
 *
 */
public final class SessionDataSerialiser extends AbstractSerialiser<SessionData> {

    private final ClientInfoSerialiser clientInfoSerialiser;
    private final ScopedTopicSelectionsSerialiser selectionsSerialiser;

    /**
     * Constructor.
     *
     * @param clientInfoSerialiser
     *            for delegate
     * @param selectionsSerialiser
     *            for subscriptions
     */
    public SessionDataSerialiser(
        ClientInfoSerialiser clientInfoSerialiser,
        ScopedTopicSelectionsSerialiser selectionsSerialiser) {

        this.clientInfoSerialiser = clientInfoSerialiser;
        this.selectionsSerialiser = selectionsSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionData value) throws IOException {
        clientInfoSerialiser.write(out, value.getClientInfo());
        // The assigned server string sits between the two delegate encodings. Moving or dropping
        // it would shift where the selections start and break reading.
        EncodedDataCodec.writeString(out, value.getAssignedServer());
        selectionsSerialiser.write(out, value.getSelections());
    }

    @Override
    protected SessionData readUnchecked(InputStream in) throws IOException {
        final ClientInfo clientInfo = clientInfoSerialiser.read(in);
        // This is read second to match the write order, and it becomes the session data's assigned
        // server.
        final String serverUuid = EncodedDataCodec.readString(in);
        final ScopedTopicSelections selections = selectionsSerialiser.read(in);
        return new SessionData(clientInfo, serverUuid, selections);
    }
}
