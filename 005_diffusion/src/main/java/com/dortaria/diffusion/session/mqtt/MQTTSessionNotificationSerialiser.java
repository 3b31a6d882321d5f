/*
 * Writes and reads an MQTT session notification as three fields in a fixed order. The session id
 * goes through the shared session id serialiser, then the client id and the principal follow as
 * encoded strings. readUnchecked must read the fields in the same order write emits them, since
 * write puts no field names on the stream.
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
 * Serialiser for {@link MQTTSessionNotification}: the session id, the
 * client id, then the principal.
 */
@Immutable
public final class MQTTSessionNotificationSerialiser extends AbstractSerialiser<MQTTSessionNotification> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session id serialiser
     */
    public MQTTSessionNotificationSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(MQTTSessionNotification.class);
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MQTTSessionNotification value) throws IOException {
        theSessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getClientId());
        EncodedDataCodec.writeString(out, value.getPrincipal());
    }

    @Override
    protected MQTTSessionNotification readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the first readString takes the
        // client id and the second the principal, matching write.
        return new MQTTSessionNotification(
            theSessionIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));
    }
}
