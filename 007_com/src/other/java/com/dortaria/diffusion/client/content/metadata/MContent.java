package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents a metadata node capable of holding content.
 *
 * Instances of this class are immutable after being built by an instance of
 * {@link Builder}. Builder instances may be obtained using an instance of
 * {@link MetadataFactory}, which in turn may be obtained using
 * {@link com.dortaria.diffusion.client.content.Helper Helper.newMetadataFactory()}.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MContent
    extends MGroup {

    /**
     * Builds instances of {@link MContent}.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder
        extends MGroup.Builder <MContent, MContent.Builder> {

    }

}
