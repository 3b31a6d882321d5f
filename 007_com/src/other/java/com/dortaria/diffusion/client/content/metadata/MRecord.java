package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents metadata for a record.
 *
 * Instances of this class are immutable after being built by an instance of
 * {@link Builder}. Builder instances may be obtained using an instance of
 * {@link MetadataFactory}, which in turn may be obtained using
 * {@link com.dortaria.diffusion.client.content.Helper Helper.newMetadataFactory()}.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MRecord
    extends MGroup {

    /**
     * Builds instances of {@link MRecord}.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder
        extends MGroup.Builder <MRecord, MRecord.Builder> {

    }

}
