package com.dortaria.diffusion.content.update;

/**
 * Enumeration of diffusion server update request types.
 */
public enum UpdateRequestType {
    /**
     * The wire byte of each constant is assigned explicitly in UpdateSerialiser, not taken from
     * the declaration order.
     */
    CONTENT,
    PAGED_RECORD_ORDERED,
    PAGED_STRING_ORDERED,
    PAGED_RECORD_UNORDERED,
    PAGED_STRING_UNORDERED
}
