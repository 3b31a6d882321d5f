/*
 * Base class whose only members are 128 package-private byte fields, named b00 to b7f in sixteen
 * groups of eight. No code reads or writes them. They exist only to sit in every subclass instance
 * as padding ahead of the subclass's own fields, so subclasses gain the padding just by extending
 * this class.
 */
package com.dortaria.diffusion.threads;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Padding bytes placed ahead of the fields of subclasses, so that they do not
 * share a cache line with preceding data.
 *
 */
public class CacheLinePrePadding {
    /**
     * The same annotation appears on each group and tells FindBugs that these never-used fields
     * are intended, so the unused-field check does not report them. Removing or merging groups
     * shrinks the padding.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b00, b01, b02, b03, b04, b05, b06, b07;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b08, b09, b0a, b0b, b0c, b0d, b0e, b0f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b10, b11, b12, b13, b14, b15, b16, b17;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b18, b19, b1a, b1b, b1c, b1d, b1e, b1f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b20, b21, b22, b23, b24, b25, b26, b27;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b28, b29, b2a, b2b, b2c, b2d, b2e, b2f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b30, b31, b32, b33, b34, b35, b36, b37;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b38, b39, b3a, b3b, b3c, b3d, b3e, b3f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b40, b41, b42, b43, b44, b45, b46, b47;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b48, b49, b4a, b4b, b4c, b4d, b4e, b4f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b50, b51, b52, b53, b54, b55, b56, b57;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b58, b59, b5a, b5b, b5c, b5d, b5e, b5f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b60, b61, b62, b63, b64, b65, b66, b67;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b68, b69, b6a, b6b, b6c, b6d, b6e, b6f;

    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b70, b71, b72, b73, b74, b75, b76, b77;

    /**
     * Last group, which brings the total to 16 groups of 8 fields each, 128 byte fields in all.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte b78, b79, b7a, b7b, b7c, b7d, b7e, b7f;
}
