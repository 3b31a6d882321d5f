/*
 * Encodes a session lock claim as two strings, the server id and then the claimer, and rebuilds
 * the claim from them on read. Only these two fields travel. A decoded claim therefore starts with
 * no Hazelcast instance and no backup processor set.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimSessionLock} objects.
 *
 */
@Immutable
public final class ClaimSessionLockSerialiser extends AbstractSerialiser<ClaimSessionLock> {

    @Override
    public void write(OutputStream out, ClaimSessionLock event) throws IOException {
        EncodedDataCodec.writeString(out, event.getServerUuid());
        EncodedDataCodec.writeString(out, event.getClaimer());
    }

    @Override
    protected ClaimSessionLock readUnchecked(InputStream in) throws IOException {
        // The reads must follow the write order, server id first, because both values are plain
        // strings and a swap would not be detected.
        final String uuid = EncodedDataCodec.readString(in);
        final String claimer = EncodedDataCodec.readString(in);
        return new ClaimSessionLock(uuid, claimer);
    }
}
