/*
 * Acts as the single entry point for making content, builders, readers and records. Raw bytes and
 * text become unencoded ContentImpl values. Builder and reader requests are passed to the two
 * factories given to the constructor. Record requests create a new RecordBuilder or
 * RecordStructuredBuilder on each call, so callers never share builder state.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.ContentBuilder;
import com.dortaria.diffusion.client.content.ContentFactory;
import com.dortaria.diffusion.client.content.ContentReader;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.util.Collection;

public final class ContentFactoryImpl implements ContentFactory {

    // The builder factory.
    private final ContentBuilderFactory theBuilderFactory;

    // The reader factory.
    private final ContentReaderFactory theReaderFactory;

    /**
     * Constructor.
     *
     * @param builderFactory
     * @param readerFactory
     */
    public ContentFactoryImpl(final ContentBuilderFactory builderFactory,
        final ContentReaderFactory readerFactory) {

        // The factories are stored as given. If either is null, the failure only shows up as a
        // NullPointerException on the first builder or reader request.
        theBuilderFactory = builderFactory;
        theReaderFactory = readerFactory;

    }

    @Override
    public Content newContent(final byte[] content) {
        // Null input maps to the shared empty constant, so these methods never return null.
        if (content == null) {
            return ContentImpl.EMPTY_CONTENT;
        }
        return new ContentImpl(content, Content.Encoding.NONE);
    }

    @Override
    public Content newContent(final CharSequence content) {
        if (content == null) {
            return ContentImpl.EMPTY_CONTENT;
        }
        // Text is turned into bytes with CharsetUtils UTF-8 conversion, and the result is tagged
        // NONE. Any encoding has to be set through a builder.
        return new ContentImpl(CharsetUtils.stringToBytesUTF8(content.toString()), Content.Encoding.NONE);
    }

    @Override
    public <B extends ContentBuilder<B>> B newBuilder(Class<B> builderType) throws IllegalArgumentException {
        return theBuilderFactory.newBuilder(builderType);
    }

    @Override
    public <R extends ContentReader> R newReader(Class<R> readerType, Content content) throws IllegalArgumentException {
        return theReaderFactory.newReader(readerType, content);
    }

    @Override
    public Record.Builder newRecordBuilder() {
        return new RecordBuilder();
    }

    @Override
    public Record.StructuredBuilder newRecordBuilder(MRecord metadata) throws IllegalArgumentException {
        return new RecordStructuredBuilder(metadata);
    }

    @Override
    public Record.StructuredBuilder newDeltaRecordBuilder(MRecord metadata) throws IllegalArgumentException {
        // The extra true argument marks the delta form, which is otherwise built in the same way
        // as the plain structured builder above.
        return new RecordStructuredBuilder(metadata, true);
    }

    @Override
    public Record newRecord(String... fields) {
        // A null array adds no fields, which gives an empty record. Null elements become empty
        // strings through RecordBuilder.add.
        return newRecordBuilder().add(fields).build();
    }

    @Override
    public Record newRecord(Collection<String> fields) {
        return newRecordBuilder().add(fields).build();
    }
}
