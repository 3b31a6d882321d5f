/*
 * Keeps a registry from each reader interface to the implementation constructor that takes a
 * Content, resolved once when the factory is created. newReader looks up that constructor and
 * invokes it with the given content, so each call yields a new reader bound to that content.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.ContentReader;
import com.dortaria.diffusion.client.content.RecordContentReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of a content reader factory
 */
public class ContentReaderFactoryImpl implements ContentReaderFactory {

  /**
   * Mapping of reader interface to implementation class
   */
  private final Map<Class<? extends ContentReader>, Constructor<? extends ContentReader>> theReaderMap = new HashMap<Class<? extends ContentReader>, Constructor<? extends ContentReader>>();
  
  /**
   * Constructor
   */
  public ContentReaderFactoryImpl() {
    try {
      theReaderMap.put(RecordContentReader.class, RecordContentReaderImpl.class.getConstructor(Content.class));
    }
    catch (NoSuchMethodException | SecurityException ex) {
      // A missing constructor is a setup problem, so it fails factory creation rather than a later
      // newReader call.
      throw new IllegalStateException("Content reader factory error", ex);
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <R extends ContentReader> R newReader(Class<R> readerType, Content content) throws IllegalArgumentException {
    // The type is looked up before content is checked for null. An unregistered type therefore
    // reports IllegalArgumentException even when content is also null.
    Constructor<?> thisConstructor = theReaderMap.get(Objects.requireNonNull(readerType, "readerType is null"));
    if (thisConstructor == null) {
      throw new IllegalArgumentException(readerType + " not supported");
    }
    try {
      return (R) thisConstructor.newInstance(Objects.requireNonNull(content, "content is null"));
    }
    catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
      // InvocationTargetException carries any exception thrown by the reader's own constructor,
      // and it is rethrown here as the cause.
      throw new IllegalArgumentException("Reader construction fails", ex);
    }
  }
}
