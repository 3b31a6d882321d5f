package com.dortaria.diffusion.client.content;

/**
 * A base interface for content readers used to read user content.
 *
 * <P>Implementations of this interface are not required to be thread safe.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface ContentReader {
}
