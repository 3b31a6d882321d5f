/*
 * Encodes a role change for the sessions that a filter selects, as the filter string followed by
 * two string collections, the roles to remove before the roles to add. readUnchecked copies each
 * decoded collection into a new HashSet, so the request it builds holds sets whatever collection
 * type readStrings returns.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangeAuthorisationRolesFilterRequest}: the filter,
 * the roles to remove, then the roles to add.
 */
@Immutable
@CommandSerialiser(
    spec = "change-authorisation-roles-filter-request",
    valueType = ChangeAuthorisationRolesFilterRequest.class)
public final class ChangeAuthorisationRolesFilterRequestSerialiser
    extends AbstractSerialiser<ChangeAuthorisationRolesFilterRequest> {

    @Override
    public void write(OutputStream out, ChangeAuthorisationRolesFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        // Removals are written before additions, and readUnchecked relies on that order.
        EncodedDataCodec.writeStrings(out, value.getRolesToRemove());
        EncodedDataCodec.writeStrings(out, value.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesFilterRequest readUnchecked(InputStream in) throws IOException {
        // The filter is read into a local first. Java evaluates arguments left to right, so the
        // first readStrings call in the argument list gives the roles to remove and the second
        // gives the roles to add.
        final String filter = EncodedDataCodec.readString(in);
        return new ChangeAuthorisationRolesFilterRequest(
            filter,
            new HashSet<>(EncodedDataCodec.readStrings(in)),
            new HashSet<>(EncodedDataCodec.readStrings(in)));
    }
}
