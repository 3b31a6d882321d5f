/*
 * Encodes a role change for one session. AbstractSessionIdRequestSerialiser handles the session ID
 * with the serialiser passed to super, then calls completeWrite and completeRead for the rest.
 * This class writes and reads the roles to remove and then the roles to add, both as string
 * collections.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangeAuthorisationRolesRequest}: the session ID,
 * the roles to remove, then the roles to add.
 */
@Immutable
@CommandSerialiser(
    spec = "change-authorisation-roles-request",
    valueType = ChangeAuthorisationRolesRequest.class)
public final class ChangeAuthorisationRolesRequestSerialiser
    extends AbstractSessionIdRequestSerialiser<ChangeAuthorisationRolesRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session ID serialiser
     */
    public ChangeAuthorisationRolesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        // The superclass owns the session ID part of the encoding, so this class never touches it
        // directly.
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, ChangeAuthorisationRolesRequest value) throws IOException {
        // Written after the session ID, with removals before additions.
        EncodedDataCodec.writeStrings(out, value.getRolesToRemove());
        EncodedDataCodec.writeStrings(out, value.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesRequest completeRead(InputStream in, InternalSessionId sessionId)
        throws IOException {
        // The session ID has already been read by the superclass. Java evaluates arguments left to
        // right, so the first readStrings call gives the removals; each collection is copied into
        // a new HashSet.
        return new ChangeAuthorisationRolesRequest(
            sessionId,
            new HashSet<>(EncodedDataCodec.readStrings(in)),
            new HashSet<>(EncodedDataCodec.readStrings(in)));
    }
}
