/*
 * Declares one generic method that makes a reader of a requested type over the given content.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.ContentReader;

public interface ContentReaderFactory {

    public <R extends ContentReader> R newReader(Class<R> readerType, Content content) throws IllegalArgumentException;

}
