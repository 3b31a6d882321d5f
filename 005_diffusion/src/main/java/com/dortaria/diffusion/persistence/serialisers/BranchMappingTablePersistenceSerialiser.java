/*
 * Converts branch mapping tables to and from the SerialisedObject form used for persistence, and
 * hands the byte encoding to a BranchMappingTableSerialiser taken from the serialisation context.
 * serialise keys each result by the type BRANCH_MAPPING_TABLE and the table's session tree branch.
 * deserialise decodes only the stored bytes, not the key, and wraps read failures in a
 * SerialisedObjectException that names the object.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.jcip.annotations.Immutable;

/**
 * A {@link PersistenceSerialiser} for branch mapping tables.
 */
@Immutable
public final class BranchMappingTablePersistenceSerialiser implements PersistenceSerialiser<SessionTrees.BranchMappingTable> {

    /**
     * Looked up once at construction and used for both writing and reading, so the two directions
     * share one encoding.
     */
    private final Serialiser<SessionTrees.BranchMappingTable> theSerialiser;

    /**
     * Constructor.
     * 
     * @param serialisers the serialisation context.
     */
    public BranchMappingTablePersistenceSerialiser(SerialisationContext serialisers) {
        theSerialiser = serialisers.getInstance(BranchMappingTableSerialiser.class);
    }

    @Override
    public SerialisedObject serialise(SessionTrees.BranchMappingTable branchMappingTable) {
        try {
            final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            theSerialiser.write(out, branchMappingTable);
            // The key pairs the record type with the branch, so two tables for the same branch
            // produce equal keys.
            return new SerialisedObject(new SerialisedKey(SerialisedKey.Type.BRANCH_MAPPING_TABLE, branchMappingTable.getSessionTreeBranch()), "", out.toIBytes());
        }
        catch (IOException ex) {
            // The checked IOException is rethrown unchecked because serialise declares no checked
            // exceptions.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public SessionTrees.BranchMappingTable deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        try {
            return theSerialiser.read(serialised.getSerialisedForm().asInputStream());
        }
         catch (IOException ex) {
            throw new SerialisedObjectException("Error restoring branch mapping table from " + serialised, ex);
        }
    }
}
