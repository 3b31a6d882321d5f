/*
 * Encodes a branch mapping table as the session tree branch string followed by a collection of
 * mappings, each written as its session filter then its topic tree branch, and decodes the same
 * layout back into a BranchMappingTableImpl. Reading and writing must stay in step field by field,
 * because nothing in the layout names the fields, so any change to one side must be made to the
 * other and breaks anything already written.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionTrees.BranchMappingTable}: the session tree branch, then each
 * mapping's session filter and topic tree branch.
 */
@Immutable
@CommandSerialiser(spec = "branch-mapping-table", valueType = SessionTrees.BranchMappingTable.class)
public final class BranchMappingTableSerialiser extends AbstractSerialiser<SessionTrees.BranchMappingTable> {

    @Override
    public void write(OutputStream out, SessionTrees.BranchMappingTable value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSessionTreeBranch());
        // Mappings are written in list order, so reading them back keeps the order on which the
        // table's equality depends.
        EncodedDataCodec.writeCollection(out, BranchMappingTableSerialiser::writeBranchMapping, value.getBranchMappings());
    }

    @Override
    protected SessionTrees.BranchMappingTable readUnchecked(InputStream in) throws IOException {
        final String sessionTreeBranch = EncodedDataCodec.readString(in);
        // Each element is decoded by readBranchMapping, the mirror of writeBranchMapping.
        final List<BranchMappingImpl> branchMappings = EncodedDataCodec.readList(in, BranchMappingTableSerialiser::readBranchMapping);
        return new BranchMappingTableImpl(sessionTreeBranch, branchMappings);
    }

    private static void writeBranchMapping(OutputStream out, SessionTrees.BranchMapping branchMapping) throws IOException {
        EncodedDataCodec.writeString(out, branchMapping.getSessionFilter());
        EncodedDataCodec.writeString(out, branchMapping.getTopicTreeBranch());
    }

    /**
     * Reads the two strings in the order writeBranchMapping wrote them; swapping them would
     * silently exchange filter and branch.
     */
    private static BranchMappingImpl readBranchMapping(InputStream in) throws IOException {
        final String sessionFilter = EncodedDataCodec.readString(in);
        final String topicTreeBranch = EncodedDataCodec.readString(in);
        return new BranchMappingImpl(sessionFilter, topicTreeBranch);
    }
}
