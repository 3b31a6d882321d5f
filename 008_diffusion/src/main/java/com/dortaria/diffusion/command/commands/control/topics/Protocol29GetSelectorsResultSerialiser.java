/*
 * Encodes a GetSelectorsResult as a map from scope string to a list of selections, each selection
 * written as its selector expression followed by a boolean flag. The write path nests writeMap,
 * writeList and writeSelection, and the read path mirrors it with readMap, readSelectionList and
 * readSelection. The flag is true only for DESELECT, so every other type is read back as SELECT.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Serialiser for {@link GetSelectorsResult}.
 *
 */
@CommandSerialiser(spec = "protocol29-get-selectors-result", valueType = GetSelectorsResult.class)
public final class Protocol29GetSelectorsResultSerialiser extends AbstractSerialiser<GetSelectorsResult> {

    /**
     * Constructor.
     */
    public Protocol29GetSelectorsResultSerialiser() {
    }

    @Override
    public void write(OutputStream out, GetSelectorsResult result) throws IOException {
        // Keys are written as strings and each value list through writeList, giving a map of
        // string to a collection of (string, boolean) pairs.
        EncodedDataCodec.writeMap(
                out,
                EncodedDataCodec::writeString,
                Protocol29GetSelectorsResultSerialiser::writeList,
                result.getScopeMap());
    }

    private static void writeList(OutputStream out, List<StringTopicSelection> list) throws IOException {
        EncodedDataCodec.writeCollection(
                out,
                Protocol29GetSelectorsResultSerialiser::writeSelection,
                list);
    }

    /**
     * Each selection takes two fields: the expression, then true for DESELECT or false otherwise.
     * For example, ("a/b", DESELECT) writes "a/b" then true, while ("a/b", SELECT) writes "a/b"
     * then false.
     */
    private static void writeSelection(OutputStream out, StringTopicSelection selection) throws IOException {
        EncodedDataCodec.writeString(out, selection.getSelectorExpression());
        EncodedDataCodec.writeBoolean(
                out,
                selection.getType() == TopicSelection.Type.DESELECT);
    }

    /**
     * @see AbstractSerialiser#readUnchecked(InputStream)
     */
    @Override
    protected GetSelectorsResult readUnchecked(InputStream in) throws IOException {
        // The value reader must be the list reader because write nests a collection under each
        // key; the decoded map is then wrapped by GetSelectorsResult in an unmodifiable view.
        Map<String, List<StringTopicSelection>> map = EncodedDataCodec.readMap(
                in,
                EncodedDataCodec::readString,
                Protocol29GetSelectorsResultSerialiser::readSelectionList);
        return new GetSelectorsResult(map);
    }

    private static List<StringTopicSelection> readSelectionList(InputStream in) throws IOException {
        return EncodedDataCodec.readList(
                in,
                Protocol29GetSelectorsResultSerialiser::readSelection);
    }

    private static StringTopicSelection readSelection(InputStream in) throws IOException {
        String expression = EncodedDataCodec.readString(in);
        // Decoding inverts writeSelection: true yields DESELECT and false yields SELECT, so any
        // type written as false comes back as SELECT.
        TopicSelection.Type type =
                EncodedDataCodec.readBoolean(in) ? TopicSelection.Type.DESELECT : TopicSelection.Type.SELECT;
        return new StringTopicSelection(expression, type);
    }

}
