/*
 * Encodes a session tree branch list as a single list of strings and decodes it back into a new
 * SessionTreeBranchList.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionTreeBranchList}: the list of branches.
 */
@Immutable
@CommandSerialiser(spec = "session-tree-branch-list", valueType = SessionTreeBranchList.class)
public final class SessionTreeBranchListSerialiser extends AbstractSerialiser<SessionTreeBranchList> {

    @Override
    public void write(OutputStream out, SessionTreeBranchList value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getSessionTreeBranches());
    }

    @Override
    protected SessionTreeBranchList readUnchecked(InputStream in) throws IOException {
        // Read with readStrings, the counterpart of writeStrings used in write; the constructor
        // then makes the list read-only.
        return new SessionTreeBranchList(EncodedDataCodec.readStrings(in));
    }
}
