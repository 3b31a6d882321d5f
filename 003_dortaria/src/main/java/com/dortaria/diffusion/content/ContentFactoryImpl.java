/*
 * Acts as the single entry point for creating content objects. It wraps raw bytes or text in
 * ContentImpl with no encoding and creates headers and records through their builders. It also
 * hands out builders and readers chosen by the exact interface class the caller passes. The
 * convenience methods `newHeaders` and `newRecord` each create a fresh builder, fill it in one
 * call and build it, so they share the null and conversion rules of `HeadersImpl.Builder` and
 * `RecordBuilder`.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.ContentBuilder;
import com.dortaria.diffusion.client.content.ContentFactory;
import com.dortaria.diffusion.client.content.ContentReader;
import com.dortaria.diffusion.client.content.Headers;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.RecordContentBuilder;
import com.dortaria.diffusion.client.content.RecordContentReader;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.util.Collection;

public class ContentFactoryImpl implements ContentFactory {

    @Override
    public Content newContent(byte[] content) {
        return new ContentImpl(content, Content.Encoding.NONE);
    }

    @Override
    public Content newContent(CharSequence content) {
        // A null sequence gives content with null bytes, which the ContentImpl constructor turns
        // into an empty byte array.
        if (content == null) {
            return new ContentImpl(null, Content.Encoding.NONE);
        } else {
            return new ContentImpl(UTF8Utils.stringToBytesUTF8(content.toString()), Content.Encoding.NONE);
        }
    }

    @Override
    public <B extends ContentBuilder<B>> B newBuilder(Class<B> builderType) throws IllegalArgumentException {
        // The builder type is matched by identity, not by assignability. Only the two interface
        // classes themselves are accepted, and any subtype or implementation class falls through
        // to the exception.
        if (builderType == null) {
            throw new IllegalArgumentException("Null builder type");
        } else if (builderType == SimpleContentBuilder.class) {
            return cast(new SimpleContentBuilderImpl());
        } else if (builderType == RecordContentBuilder.class) {
            return cast(new RecordContentBuilderImpl());
        } else {
            throw new IllegalArgumentException(builderType + " not supported");
        }
    }

    @Override
    public <R extends ContentReader> R newReader(Class<R> readerType, Content content)
            throws IllegalArgumentException {

        // Both arguments are checked before the type, so a null content is rejected even when the
        // reader type is unsupported. RecordContentReader is the only reader type recognised.
        if (readerType == null) {
            throw new IllegalArgumentException("Null reader type");
        } else if (content == null) {
            throw new IllegalArgumentException("Null content");
        } else if (readerType == RecordContentReader.class) {
            return cast(new RecordContentReaderImpl(content));
        } else {
            throw new IllegalArgumentException(readerType + " not supported");
        }
    }

    @Override
    public Record.Builder newRecordBuilder() {
        return new RecordBuilder();
    }

    @Override
    public Record.StructuredBuilder newRecordBuilder(MRecord metadata) throws IllegalArgumentException {
        // The metadata is passed to RecordStructuredBuilder without any check in this class.
        return new RecordStructuredBuilder(metadata);
    }

    @Override
    public Headers.Builder newHeadersBuilder() {
        return new HeadersImpl.Builder();
    }

    @Override
    public Headers newHeaders(String... headers) {
        // `set` replaces the builder's contents, and a null array makes it throw
        // IllegalArgumentException.
        return newHeadersBuilder().set(headers).build();
    }

    @Override
    public Headers newHeaders(Collection<String> headers) {
        return newHeadersBuilder().set(headers).build();
    }

    @Override
    public Record newRecord(String... fields) {
        // A null array adds nothing here, so the result is an empty record. In the collection
        // form, null elements become empty fields.
        return newRecordBuilder().add(fields).build();
    }

    @Override
    public Record newRecord(Collection<String> fields) {
        return newRecordBuilder().add(fields).build();
    }

    /**
     * Casts to parameterised type.
     * @param obj a object
     * @return cast object
     */
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object obj) {
        // This cast is unchecked. It is correct only because the identity tests above pair each
        // builder or reader class with its own implementation.
        return (T) obj;
    }
}
