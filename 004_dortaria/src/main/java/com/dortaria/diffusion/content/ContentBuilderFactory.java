/*
 * Declares one generic method that makes a new builder for a requested builder interface type.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.ContentBuilder;

public interface ContentBuilderFactory {

    public <B extends ContentBuilder<B>> B newBuilder(Class<B> builderType) throws IllegalArgumentException;


}
