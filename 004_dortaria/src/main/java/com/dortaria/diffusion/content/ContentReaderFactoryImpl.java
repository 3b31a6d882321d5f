/*
 * Maps each supported reader interface to a constructor that takes a Content, and calls that
 * constructor to wrap given content in a new reader. Only RecordContentReader is registered. The
 * constructor is looked up once, when the factory is built, and each request only reads the map.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.ContentReader;
import com.dortaria.diffusion.client.content.RecordContentReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ContentReaderFactoryImpl implements ContentReaderFactory {

    private final Map<Class<? extends ContentReader>, Constructor<? extends ContentReader>> theReaderMap =
        new HashMap<Class<? extends ContentReader>, Constructor<? extends ContentReader>>();

    public ContentReaderFactoryImpl() {

        try {
            // Looking the constructor up here means a missing Content constructor fails factory
            // construction with IllegalStateException, instead of failing on every later request.
            theReaderMap.put(RecordContentReader.class,
                RecordContentReaderImpl.class.getConstructor(Content.class));
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new IllegalStateException("Content reader factory error", ex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R extends ContentReader> R newReader(final Class<R> type, Content content)
        throws IllegalArgumentException {

        // Check the type.
        if (type == null) {
            throw new IllegalArgumentException("Null reader type");
        }

        // Check the content.
        if (content == null) {
            throw new IllegalArgumentException("Null content");
        }

        // Find the constructor.
        final Constructor<?> ctor = theReaderMap.get(type);
        // Lookup is by exact interface class, so any unregistered type, including an
        // implementation class, ends up here.
        if (ctor == null) {
            throw new IllegalArgumentException(type + " not supported");
        }

        // Create a new instance.
        try {
            // An exception thrown inside the reader constructor arrives wrapped in
            // InvocationTargetException and is rethrown as IllegalArgumentException, with the
            // cause kept.
            return (R) ctor.newInstance(content);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalArgumentException("Reader construction fails", ex);
        }

    }

}
