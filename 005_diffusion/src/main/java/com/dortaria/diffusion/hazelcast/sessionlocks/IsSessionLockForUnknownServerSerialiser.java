/*
 * Writes nothing for the unknown-server query, and on read returns one shared instance held by
 * this class, since the query has no serialised fields.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Not very clever; this query has no internal state.
 *
 */
@Immutable
public final class IsSessionLockForUnknownServerSerialiser extends AbstractSerialiser<IsSessionLockForUnknownServer> {

    /**
     * Every read returns this same object, so the Hazelcast instance injected into it and its
     * cached member ids are shared by all decoded copies on this server.
     */
    private static final IsSessionLockForUnknownServer INSTANCE = new IsSessionLockForUnknownServer();

    @Override
    public void write(OutputStream out, IsSessionLockForUnknownServer event) throws IOException {
        // None needed
    }

    @Override
    protected IsSessionLockForUnknownServer readUnchecked(InputStream in) throws IOException {
        return INSTANCE;
    }
}
