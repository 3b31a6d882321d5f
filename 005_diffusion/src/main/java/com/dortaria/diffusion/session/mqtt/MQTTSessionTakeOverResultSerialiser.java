/*
 * Writes and reads an MQTT session takeover result, which carries only the ids of the conflicting
 * sessions. The ids travel as one encoded collection, and the session id serialiser writes and
 * reads each element.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MQTTSessionTakeOverResult}: the ids of the
 * conflicting sessions.
 */
@Immutable
public final class MQTTSessionTakeOverResultSerialiser extends AbstractSerialiser<MQTTSessionTakeOverResult> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session id serialiser
     */
    public MQTTSessionTakeOverResultSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(MQTTSessionTakeOverResult.class);
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MQTTSessionTakeOverResult value) throws IOException {
        EncodedDataCodec.writeCollection(out, theSessionIdSerialiser, value.getConflictingSessions());
    }

    @Override
    protected MQTTSessionTakeOverResult readUnchecked(InputStream in) throws IOException {
        // Whatever collection type write was given, the result is rebuilt from a list read with
        // the same session id serialiser that write uses.
        return new MQTTSessionTakeOverResult(EncodedDataCodec.readList(in, theSessionIdSerialiser));
    }
}
