/*
 * Supplies default metadata objects for content and for single fields.
 */
package com.dortaria.diffusion.content.metadata;

public interface MetadataDefaults {
    Object getDefaultContentMetadata();

    Object getDefaultFieldMetadata();
}
