package com.dortaria.diffusion.client.content;

/**
 * A reader for content values.
 */
public interface ContentReader {
}
