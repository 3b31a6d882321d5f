/*
 * Maps each supported builder interface to its implementing class, a table filled once in the
 * constructor. newBuilder looks up the requested interface and creates a new instance of the
 * mapped class reflectively, so no builder state is shared between calls. A null type fails with
 * NullPointerException, and an unregistered type or an instantiation failure fails with
 * IllegalArgumentException.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.ContentBuilder;
import com.dortaria.diffusion.client.content.RecordContentBuilder;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of content builder factory
 */
public final class ContentBuilderFactoryImpl implements ContentBuilderFactory {

  /**
   * Mapping from builder interface to implementor class
   */
  private final Map<Class<? extends ContentBuilder<?>>, Class<? extends ContentBuilder<?>>> theBuilderMap = new HashMap<Class<? extends ContentBuilder<?>>, Class<? extends ContentBuilder<?>>>();
  
  /**
   * Constructor
   */
  public ContentBuilderFactoryImpl() {
    // Only these two interfaces are supported. Adding another needs a put here, and its class
    // needs an accessible no-argument constructor.
    theBuilderMap.put(SimpleContentBuilder.class, SimpleContentBuilderImpl.class);
    theBuilderMap.put(RecordContentBuilder.class, RecordContentBuilderImpl.class);
  }
  
  @Override
  public <B extends ContentBuilder<B>> B newBuilder(Class<B> builderType) throws IllegalArgumentException {
    Class<?> builderClass = theBuilderMap.get(Objects.requireNonNull(builderType, "builderType is null"));
    if (builderClass == null) {
      throw new IllegalArgumentException(builderType + " not supported");
    }
    try {
      // The unchecked cast is valid only because each map entry pairs an interface with a class
      // that implements it.
      return (B) builderClass.newInstance();
    }
    catch (InstantiationException | IllegalAccessException ex) {
      throw new IllegalArgumentException("Builder creation error", ex);
    }
  }
}
